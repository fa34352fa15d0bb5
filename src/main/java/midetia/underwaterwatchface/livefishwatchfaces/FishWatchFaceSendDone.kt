/*
 * Connects the Google API client, finds the connected Wearable nodes and sends the bytes of "done"
 * to the first one. If the send succeeds, it clears the engine's share_loading flag and redraws.
 * blockingConnect and await block, so run it off the main thread.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.internal.zzfg

class FishWatchFaceSendDone(private val googleClient: GoogleApiClient, private val engine: FishWatchFace.Engine): Runnable {

    override fun run() {
        googleClient.blockingConnect()
        val nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await().nodes
        // With no connected nodes nothing is sent, and share_loading keeps its value.
        if (nodes.isNotEmpty()) {
            val result = googleClient.enqueue(zzfg(googleClient, nodes[0].id, "done".toByteArray())).await()
            if (result.status.isSuccess) {
                val editor = engine.editor
                editor!!.putBoolean("share_loading", false).apply()
                engine.invalidate()
            }
        }
        // Reached after both a send and a skipped send.
        googleClient.disconnect()
    }
}
