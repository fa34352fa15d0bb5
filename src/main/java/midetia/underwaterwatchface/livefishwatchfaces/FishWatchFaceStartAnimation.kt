/*
 * Starts the engine's animationDrawable when run; it must already be non-null.
 */
package midetia.underwaterwatchface.livefishwatchfaces

class FishWatchFaceStartAnimation(private val engine: FishWatchFace.Engine): Runnable {
    override fun run() {
        engine.animationDrawable!!.start()
    }
}
