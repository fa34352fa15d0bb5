/*
 * Works out whether any devices are connected and whether they advertise the companion app's
 * capability, then reports the outcome to a ButterflyOnWatchState listener.
 * verifyInstallation(listener) clears both cached results, stores the listener and starts a
 * capability lookup and a connected-nodes lookup side by side. Each lookup that succeeds stores
 * its result and calls verifyNodeAndUpdateUI, which reports from whatever results have arrived.
 * verify is a separate path: it builds a GoogleApiClient and hands the node check to
 * ConnectedNodesRunnable with a Callback. openPlayStoreOnPhone sends a store-page intent to the
 * other device, and the result comes back through mResultReceiver.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.wearable.intent.RemoteIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FishConnectionHelper(val context: Context) {
    /**
     * Null means the connected-nodes request has not succeeded since the last reset. An empty list
     * means it succeeded and found no nodes.
     */
    var allConnectedNodes: List<Node>? = null
    /**
     * Holds the nodes that advertise CAPABILITY_WEAR_APP. Null means the capability request has
     * not succeeded yet.
     */
    var wearNodesWithApp: Set<Node>? = null
    /**
     * Must be assigned before either lookup completes, because the completion callbacks read it
     * and an unassigned lateinit access throws.
     */
    lateinit var listener: ButterflyOnWatchState

    /**
     * Only verify assigns this, so verify must run before ConnectedNodesRunnable reads it.
     */
    lateinit var mGoogleApiClient: GoogleApiClient


    companion object {
        // The capability that the app on the other device advertises.
        const val CAPABILITY_WEAR_APP = "verify_remote_live_fish_phone_app"
    }

    interface ButterflyOnWatchState{
        fun isWearConnected()
        fun isWearAppInstalled(isInstalled:Boolean)
    }

    interface Callback {
        fun success()
        fun failed()
    }

    /**
     * Handler() binds to the looper of the thread that constructs the helper, and results are
     * delivered on that thread.
     */
    val mResultReceiver: ResultReceiver = object : ResultReceiver(Handler()) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            log(context, "common","onReceiveResult: $resultCode")
            when (resultCode) {
                // Code 0 is ignored, code 1 shows a toast, and any other code throws inside the
                // callback.
                0 -> {

                }
                1 -> toast(context, "Play Store Request Failed. Wear device(s) may not support Play Store,  that is, the Wear device may be version 1.0.")
                else -> throw IllegalStateException("Unexpected result " + resultCode)
            }
        }
    }

    /**
     * Connects mGoogleApiClient and looks for a connected node off the main thread.
     */
    fun verify(callback: Callback) {
        mGoogleApiClient = GoogleApiClient.Builder(context).addApi(Wearable.API).build()
        mGoogleApiClient.connect()
        // A separate thread is needed because ConnectedNodesRunnable blocks on await().
        Thread(ConnectedNodesRunnable(this, callback)).start()
    }

    fun verifyInstallation(listener: ButterflyOnWatchState) {
        // Clearing both results makes verifyNodeAndUpdateUI treat them as pending until the new
        // requests succeed.
        allConnectedNodes = null
        wearNodesWithApp = null
        this.listener = listener
        // The launched coroutines only register Task listeners. Listeners added without an
        // executor run on the main thread.
        verifyInstallation(CoroutineScope(Dispatchers.Main))
    }

    // Asks the phone to open this app's store page; the answer comes to mResultReceiver.
    fun openPlayStoreOnPhone() {
        val intent = Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.parse("market://details?id=" + context.packageName))
        RemoteIntent.startRemoteActivity(context, intent, mResultReceiver)
    }

    /**
     * Reports only isWearConnected while either result is unknown or no node is connected. It
     * reports not installed when no node has the app, or when some connected node lacks it. When
     * every connected node has the app, it reports nothing.
     */
    fun verifyNodeAndUpdateUI() {
        log(context,"app","verifyNodeAndUpdateUI")
        val connectedNodes = allConnectedNodes
        val nodesWithApp = wearNodesWithApp
        if (nodesWithApp == null || connectedNodes == null) {
            log(context,"app","verifyNodeAndUpdateUI: Waiting on Results for both connected nodes and nodes with app")
            listener.isWearConnected()
        } else if (connectedNodes.isEmpty()) {
            log(context,"app","verifyNodeAndUpdateUI: Connected nodes empty")
            listener.isWearConnected()
        } else if (nodesWithApp.isEmpty()) {
            log(context,"app","verifyNodeAndUpdateUI: Nodes with app empty")
            listener.isWearAppInstalled(false)
        } else {
            // Example: connected {A, B} with app {A} gives nodesWithoutApp [B] and
            // isWearAppInstalled(false). With app {A, B} the list stays empty and nothing is
            // reported.
            val nodesWithoutApp = ArrayList<Node>()
            for (node in connectedNodes) {
                if (!nodesWithApp.contains(node))
                    nodesWithoutApp.add(node)
            }
            if (nodesWithoutApp.isNotEmpty()) {
                val sb = StringBuilder()
                for (node in nodesWithoutApp) {
                    if (sb.isNotEmpty()) sb.append(", ")
                    sb.append(node.displayName)
                }
                listener.isWearAppInstalled(false)
            }
        }

    }


     fun verifyInstallation(scope: CoroutineScope) {
        // Both child coroutines return as soon as their listeners are registered, so the two
        // requests can complete in either order.
        scope.launch {
            // Looks up which nodes advertise the watch app's capability
            launch {
                Wearable.getCapabilityClient(context)
                    .getCapability(CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            log(context,"app","Capability request succeeded.")
                            wearNodesWithApp = task.result.nodes
                            log(
                                context,"app",
                                "wearNodesWithApp:"+wearNodesWithApp!!.size
                            )
                            // This reports right away from the known results, and
                            // verifyNodeAndUpdateUI then reports again. For example, if nodes with
                            // the app are found while allConnectedNodes is still null,
                            // isWearConnected is called twice.
                            when  {
                                wearNodesWithApp!!.isNotEmpty() ->{
                                    listener.isWearConnected()
                                    listener.isWearAppInstalled(true)
                                }
                                allConnectedNodes != null -> {
                                    log(
                                        context,"app",
                                        "allConnectedNodes:"+allConnectedNodes!!.size
                                    )
                                    if (allConnectedNodes!!.isEmpty()) {
                                        listener.isWearConnected()
                                    } else {
                                        listener.isWearConnected()
                                        listener.isWearAppInstalled(false)
                                    }
                                }
                                else -> {
                                    // This branch is reached when no node has the app and the
                                    // connected-nodes result has not arrived yet.
                                    listener.isWearAppInstalled(false)
                                }
                            }
                            verifyNodeAndUpdateUI()
                        } else {
                            // After a failure wearNodesWithApp stays null, so
                            // verifyNodeAndUpdateUI keeps reporting only isWearConnected.
                            log(context,"app","Capability request failed to return any results.")
                        }
                    }
            }
            launch {
                findAllWearDevices()
            }
        }
    }

     fun findAllWearDevices() {
        log(context,"app","findAllWearDevices")

        Wearable.getNodeClient(context).connectedNodes.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                log(context,"app","ConnectedNodes request succeeded.")
                allConnectedNodes = task.result
                // isWearConnected is called once per node, so an empty result makes no call here.
                allConnectedNodes?.let {
                    for (node in it) {
                        listener.isWearConnected()
                        log(context,"app","onComplete: allConnectedNodes ${node.displayName}")
                    }
                }
                verifyNodeAndUpdateUI()
            } else {
                // After a failure allConnectedNodes stays null, so no report comes from this
                // request.
                log(context,"app","ConnectedNodes request failed to return any results.")
            }
        }
    }


}
