/*
 * Asks the Wearable node API, through the helper's client, for connected nodes and reports success
 * if there are any and failure if there are none.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable

class ConnectedNodesRunnable(
    private val helper: FishConnectionHelper,
    private val callback: FishConnectionHelper.Callback
) : Runnable {


    override fun run() {
        // await() blocks the calling thread, and helper.mGoogleApiClient must already be assigned.
        val results = Wearable.NodeApi.getConnectedNodes(helper.mGoogleApiClient).await()
        val nodes: List<Node> = results.nodes
        if (nodes.isNotEmpty()) {
            callback.success()
        } else {
            callback.failed()
        }
    }
}
