/*
 * Renders FishCurveTextView into a 454 px bitmap and checks which quarters hold label pixels. This
 * shows which corner labels it draws for the watch-type and is_bottom preferences, and for slots
 * set to index 0; the test also checks each index's label.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class FishCurveTextViewTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)
    /**
     * The same file, named after app_name, that FishPreferences uses.
     */
    private val prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0)

    /** Which quarters of a 454 px view show label pixels: top left, top right, bottom left, bottom right. */
    private fun drawnQuarters(view: FishCurveTextView): List<Boolean> {
        val bitmap = Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888)
        val size = View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY)
        view.measure(size, size)
        view.layout(0, 0, 454, 454)
        view.draw(Canvas(bitmap))
        // A quarter counts if any pixel of its 227 x 227 square has alpha over 128, so faint edges
        // alone do not mark it.
        return listOf(0 to 0, 227 to 0, 0 to 227, 227 to 227).map { (left, top) ->
            (left until left + 227).any { x -> (top until top + 227).any { y -> Color.alpha(bitmap.getPixel(x, y)) > 128 } }
        }
    }

    private fun quartersFor(digital: Boolean, isBottom: Int): List<Boolean> {
        // commit, not apply, so the values are stored before the view is built on the next line.
        prefs.edit().putBoolean("watch_type_digital", digital).putInt("is_bottom", isBottom).commit()
        return drawnQuarters(FishCurveTextView(context, null))
    }

    @Test
    fun drawsTheLabelsThatThePreferencesCallFor() {
        // Analog, here with is_bottom 0, fills all four corners. Digital keeps the bottom pair for
        // 0, all four for 1, the top pair for 2 and none for 3.
        assertEquals(listOf(true, true, true, true), quartersFor(false, 0))
        assertEquals(listOf(true, true, false, false), quartersFor(true, 2))
        assertEquals(listOf(false, false, true, true), quartersFor(true, 0))
        assertEquals(listOf(true, true, true, true), quartersFor(true, 1))
        assertEquals(listOf(false, false, false, false), quartersFor(true, 3))
    }

    @Test
    fun aSlotAtIndexZeroStaysEmptyAndEachIndexHasItsLabel() {
        prefs.edit().putBoolean("watch_type_digital", false).commit()
        val view = FishCurveTextView(context, null)
        // Index 0 in the top-left and bottom-right slots leaves just those two quarters blank.
        view.setTL(0)
        view.setBR(0)
        assertEquals(listOf(false, true, true, false), drawnQuarters(view))

        // Index 11 is past the ten named shortcuts and gives an empty label.
        val labels = (0..11).map { view.getAppLabel(it) }
        assertEquals(listOf("NONE", "ALARM", "CALENDAR", "FLASH", "FIND.PHONE", "G.MAPS", "G.PLAY", "SETTINGS",
            "STOPWATCH", "TIMER", "TRANSLATE", ""), labels)
    }
}
