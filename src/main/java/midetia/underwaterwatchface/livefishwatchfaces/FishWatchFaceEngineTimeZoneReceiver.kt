package midetia.underwaterwatchface.livefishwatchfaces

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.TimeZone

/**
 * Resets the engine's calendar to the current default time zone and redraws.
 */
class FishWatchFaceEngineTimeZoneReceiver(private val engine: FishWatchFace.Engine): BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Reads the default again on each broadcast so the next draw uses the new zone's offset.
        engine.mCalendar.timeZone = TimeZone.getDefault()
        engine.invalidate()
    }
}
