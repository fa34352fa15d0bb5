/*
 * Turns the four corners of a watch face into app shortcuts. The constructor builds four touch
 * areas keyed by corner name, registers them in mInteractiveAreas and opens the preference file
 * named by app_name. setWindowInsets has to run before taps are tested, because only it gives the
 * areas a centre and a size. A tap resolves to an area, then to the corner's saved position
 * through CORNER_POSITIONS, then to a type name through getShortCutType, and finally to a package
 * and activity in SHORTCUT_APPS that executeShortcut launches. drawTextOnCircle reads the same
 * preferences to label each corner.
 */
package midetia.underwaterwatchface.livefishwatchfaces.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.WindowInsets

import midetia.underwaterwatchface.livefishwatchfaces.R

import java.util.HashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class FishAppShortCut(context: Context) {
    /**
     * Scale from the last setWindowInsets call, multiplied into each area's side.
     */
    var mScale = 0f
    var mIsRound = false
    var mType = 0
    /**
     * Keyed by mKeyValue, so a second area with the same key replaces the first; lookups iterate
     * in HashMap order.
     */
    var mInteractiveAreas: HashMap<String, FishCheckInteractiveArea> = HashMap()
    val mShortcutTLeft: FishCheckInteractiveArea
    val mShortcutTRight: FishCheckInteractiveArea
    val mShortcutBLeft: FishCheckInteractiveArea
    val mShortcutBRight: FishCheckInteractiveArea
    /**
     * Nullable, but init sets both this and sharedPreferences, so the later !! uses hold after
     * construction.
     */
    var context: Context? = null
    var sharedPreferences: SharedPreferences? = null

    fun addShortcutInteractiveArea(area: FishCheckInteractiveArea) {
        mInteractiveAreas[area.mKeyValue] = area
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an activity; any
     * exception from startActivity, such as ActivityNotFoundException, ends in the toast. Null
     * arguments throw at the !! before the try.
     */
    fun executeShortcut(packageName: String?, appName: String?) {
        val intent = Intent()
        var result = false

        intent.action = Intent.ACTION_MAIN
        intent.component = ComponentName(packageName!!, appName!!)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context!!.startActivity(intent)
            result = true
        } catch (ignored: Exception) {

        }
        if (!result)
            toast(context!!, "app not installed")
    }

    /**
     * Position 0 is "NONE", which opens nothing, and any position outside 0..10 returns an empty
     * string.
     */
    fun getShortCutType(position: Int): String {
        var result = ""
        // E.g. position 5 gives "G.MAPS", which SHORTCUT_APPS maps to the maps activity.
        when (position) {
            0 -> result = "NONE"
            1 -> result = "ALARM"
            2 -> result = "CALENDAR"
            3 -> result = "FLASH"
            4 -> result = "FIND.PHONE"
            5 -> result = "G.MAPS"
            6 -> result = "G.PLAY"
            7 -> result = "SETTINGS"
            8 -> result = "STOPWATCH"
            9 -> result = "TIMER"
            10 -> result = "TRANSLATE"
        }
        return result
    }

    private fun position(area: FishCheckInteractiveArea): Int {
        // getValue throws NoSuchElementException for a key outside CORNER_POSITIONS; an unsaved
        // corner gets its default, e.g. 1 for the top left.
        val (key, default) = CORNER_POSITIONS.getValue(area.mKeyValue)
        return sharedPreferences!!.getInt(key, default)
    }

    /**
     * Centres each corner's touch area on the middle of the arc that drawTextOnCircle writes its
     * label on, for a face of that size. The area's side is TOUCH_AREA_SIZE design pixels times
     * scale.
     */
    fun setWindowInsets(insets: WindowInsets, scale: Float, width: Int, height: Int) {
        mScale = scale
        mIsRound = insets.isRound
        // Radii match the label arcs: a 400 px face gives 170 at the top and 188 at the bottom.
        val radiusTop = width / 2f - TOP_INSET
        val radiusBottom = width / 2f - BOTTOM_INSET
        // Screen y grows downward, so 220° lies up-left, 310° up-right, 140° down-left and 50°
        // down-right.
        placeArea(mShortcutTLeft, width, height, radiusTop, 220.0)
        placeArea(mShortcutTRight, width, height, radiusTop, 310.0)
        placeArea(mShortcutBLeft, width, height, radiusBottom, 140.0)
        placeArea(mShortcutBRight, width, height, radiusBottom, 50.0)
    }

    /**
     * E.g. 400x400, radius 170, 220°: centre (69.8, 90.7), and at scale 1 the side is 200.
     */
    private fun placeArea(area: FishCheckInteractiveArea, width: Int, height: Int, radius: Float, degrees: Double) {
        val angle = Math.toRadians(degrees)
        area.setTouchAreaPositions(
            width / 2f + radius * cos(angle).toFloat(),
            height / 2f + radius * sin(angle).toFloat(),
            mScale,
            TOUCH_AREA_SIZE
        )
    }

    /**
     * Opens the app of the corner whose touch area holds the point; "NONE" opens nothing.
     */
    fun checkTappedArea(x: Float, y: Float) {
        val area = mInteractiveAreas.values.firstOrNull {
            // Edges count as inside; the first match in map order wins where areas overlap.
            abs(x - it.mPX) <= it.mTAreaW / 2 && abs(y - it.mPY) <= it.mTAreaH / 2
        } ?: return
        // "NONE" and the empty string are not SHORTCUT_APPS keys, so nothing launches for them.
        val app = SHORTCUT_APPS[getShortCutType(position(area))] ?: return
        executeShortcut(app.first, app.second)
    }

    /**
     * Writes each corner's label on the arcs that FishCurveTextView uses: the top pair clockwise
     * on a circle 30 px in, the bottom pair on one 12 px in, turned upright by a half turn.
     * Position 0 draws nothing.
     */
    fun drawTextOnCircle(canvas: Canvas, paint: Paint, width: Float) {
        // Both ovals are circles sized from width alone, inset by 30 and 12 px.
        val top = RectF(TOP_INSET, TOP_INSET, width - TOP_INSET, width - TOP_INSET)
        val bottom = RectF(BOTTOM_INSET, BOTTOM_INSET, width - BOTTOM_INSET, width - BOTTOM_INSET)
        drawLabel(canvas, paint, mShortcutTLeft, top, 200f, 40f)
        drawLabel(canvas, paint, mShortcutTRight, top, 290f, 40f)
        // save and restore keep the half turn from affecting drawing done after this call.
        canvas.save()
        canvas.rotate(180f, width / 2f, canvas.height / 2f)
        // Negative sweeps run the path counter-clockwise in the rotated frame, and the text
        // follows that direction.
        drawLabel(canvas, paint, mShortcutBLeft, bottom, -20f, -40f)
        drawLabel(canvas, paint, mShortcutBRight, bottom, -110f, -40f)
        canvas.restore()
    }

    private fun drawLabel(canvas: Canvas, paint: Paint, area: FishCheckInteractiveArea, oval: RectF, start: Float, sweep: Float) {
        val position = position(area)
        // Positions above 10 give an empty string, which draws no text.
        if (position > 0) {
            canvas.drawTextOnPath(getShortCutType(position), Path().apply { addArc(oval, start, sweep) }, 0f, 0f, paint)
        }
    }

    companion object {
        /**
         * Pixel insets, not scaled; only the touch side is multiplied by mScale.
         */
        const val TOP_INSET = 30f
        const val BOTTOM_INSET = 12f
        const val TOUCH_AREA_SIZE = 200f

        /** Each corner's preference key and its default position. */
        val CORNER_POSITIONS = mapOf(
            "SHORTCUT_TLEFT" to ("tl_position" to 1),
            "SHORTCUT_TRIGHT" to ("tr_position" to 2),
            "SHORTCUT_BLEFT" to ("bl_position" to 3),
            "SHORTCUT_BRIGHT" to ("br_position" to 4)
        )

        /** The package and activity that each shortcut type opens. */
        val SHORTCUT_APPS = mapOf(
            "ALARM" to ("com.google.android.deskclock" to "com.android.deskclock.DeskClock"),
            "CALENDAR" to ("com.google.android.wearable.app" to "com.google.android.clockwork.home.calendar.AgendaActivity"),
            "FLASH" to ("com.google.android.clockwork.flashlight" to "com.google.android.clockwork.flashlight.FlashlightActivity"),
            "FIND.PHONE" to ("com.google.android.gms" to "com.google.android.gms.wearable.FindPhoneActivity"),
            "G.MAPS" to ("com.google.android.apps.maps" to "com.google.android.maps.MapsActivity"),
            "G.PLAY" to ("com.android.vending" to "com.google.android.finsky.activities.MainActivity"),
            "SETTINGS" to ("com.google.android.apps.wearable.settings" to "com.google.android.clockwork.settings.SettingsActivity"),
            "STOPWATCH" to ("com.google.android.deskclock" to "com.android.deskclock.StopwatchActivity"),
            "TIMER" to ("com.google.android.deskclock" to "com.android.deskclock.TimerActivity"),
            "TRANSLATE" to ("com.google.android.apps.translate" to "com.google.android.apps.translate.TranslateActivity")
        )
    }

    init {
        mShortcutTLeft = FishCheckInteractiveArea(context, "SHORTCUT_TLEFT")
        mShortcutTRight = FishCheckInteractiveArea(context, "SHORTCUT_TRIGHT")
        mShortcutBLeft = FishCheckInteractiveArea(context, "SHORTCUT_BLEFT")
        mShortcutBRight = FishCheckInteractiveArea(context, "SHORTCUT_BRIGHT")
        // Anything sharing these positions must open the preference file by this same name.
        val prefName = context.resources.getString(R.string.app_name)
        this.context = context
        sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        sharedPreferences!!.edit()
        
        val prefs = sharedPreferences

        prefs!!.getInt("tl_position", 1)
        prefs.getInt("tr_position", 2)
        prefs.getInt("bl_position", 3)
        prefs.getInt("br_position", 4)

        // All four corners are registered; insertion order does not set HashMap order.
        addShortcutInteractiveArea(mShortcutBLeft)
        addShortcutInteractiveArea(mShortcutBRight)
        addShortcutInteractiveArea(mShortcutTRight)
        addShortcutInteractiveArea(mShortcutTLeft)
    }
}
