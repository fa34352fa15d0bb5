/*
 * Handles the provider info returned for one of the engine's complications by writing it to the
 * log. The first entry is tagged with the face, and the next two with the engine's watchFace.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever

/**
 * Logs the provider info received for the engine's complications.
 */
class FishWatchFaceComplicationCallback(
    private val face: FishWatchFace,
    private val engine: FishWatchFace.Engine
) : ProviderInfoRetriever.OnProviderInfoReceivedCallback() {

    override fun onProviderInfoReceived(watchFaceComplicationId: Int, complicationProviderInfo: ComplicationProviderInfo?) {
        wLog(face, message = "onProviderInfoReceived: $complicationProviderInfo")
        // Despite this message text, no views are updated; the id and info are only logged as
        // separate entries.
        wLog(engine.watchFace, message = "updateComplicationViews(): id: $watchFaceComplicationId")
        wLog(engine.watchFace, message = "\tinfo: $complicationProviderInfo")
    }
}
