package midetia.underwaterwatchface.livefishwatchfaces

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class FishWatchFaceTest {
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun startEngine(): FishWatchFace.Engine {
        val engine = Robolectric.setupService(FishWatchFace::class.java).onCreateEngine() as FishWatchFace.Engine
        engine.attach(454, 454)
        mainLooper.idle()
        return engine
    }

    /** The box around the face's white (text) pixels. */
    private fun whiteBounds(face: Bitmap): Rect {
        val box = Rect(face.width, face.height, -1, -1)
        for (y in 0 until face.height) for (x in 0 until face.width) {
            if (face.getPixel(x, y) == Color.WHITE) box.union(x, y)
        }
        return box
    }

    @Test
    fun drawsTheBundledAnimatedDigitalFaceWhenNothingIsStored() {
        val engine = startEngine()
        val face = engine.surfaceBitmap

        // Frame 0 of anim/w_animation behind, the time text at anim/w_data.json's x1, y1 (in 1024ths).
        assertEquals(Color.parseColor("#0B3D5C"), face.getPixel(5, 5))
        assertEquals(Rect(454 * 220 / 1024, 454 * 400 / 1024, 362, 280), engine.timeRect)
        val text = whiteBounds(face)
        assertTrue("time text at $text", text.top in engine.timeRect.top..engine.timeRect.centerY())
        assertTrue(text.left >= engine.timeRect.left && text.right <= engine.timeRect.right)

        // The frames move on by themselves: frame 1 after one frame's duration (4 frames: 4 ms).
        mainLooper.idleFor(Duration.ofMillis(5))
        assertEquals(Color.parseColor("#0F5277"), face.getPixel(5, 5))
    }
}
