package midetia.underwaterwatchface.livefishwatchfaces.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.wearable.R.drawable

import midetia.underwaterwatchface.livefishwatchfaces.R

import java.util.HashMap

class FishAppShortCut(context: Context) {
    var mScale = 0f
    var mIsRound = false
    var mType = 0
    var mInteractiveAreas: HashMap<String, FishCheckInteractiveArea> = HashMap()
    val mShortcutTLeft: FishCheckInteractiveArea
    val mShortcutTRight: FishCheckInteractiveArea
    val mShortcutBLeft: FishCheckInteractiveArea
    val mShortcutBRight: FishCheckInteractiveArea
    var context: Context? = null
    var sharedPreferences: SharedPreferences? = null

    fun addShortcutInteractiveArea(area: FishCheckInteractiveArea) {
        // Areas are keyed by mKeyValue, so adding a second area with the same key replaces the
        // first.
        mInteractiveAreas[area.mKeyValue] = area
    }

    fun executeShortcut(packageName: String?, appName: String?) {
        val intent = Intent()
        var result = false

        intent.action = "android.intent.action.MAIN"
        // A null package or app name throws here, before the launch is tried, so no toast is shown
        // in that case.
        intent.component = ComponentName(packageName!!, appName!!)
        // Starting an activity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context!!.startActivity(intent)
            result = true
        } catch (ignored: Exception) {

        }
        // Any exception from startActivity, such as no matching activity, leaves result false and
        // shows the toast.
        if (!result)
            drawable.toast(context!!, "app not installed")
    }

    /**
     * Positions 0 and 1 both map to "ALARM", and any position outside 0..10 returns an empty
     * string.
     */
    fun getShortCutType(position: Int): String {
        var result = ""
        when (position) {
            0 -> result = "ALARM"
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

    init {
        mShortcutTLeft = FishCheckInteractiveArea(context, "SHORTCUT_TLEFT")
        mShortcutTRight = FishCheckInteractiveArea(context, "SHORTCUT_TRIGHT")
        mShortcutBLeft = FishCheckInteractiveArea(context, "SHORTCUT_BLEFT")
        mShortcutBRight = FishCheckInteractiveArea(context, "SHORTCUT_BRIGHT")
        // The preferences file is named after the app_name string resource.
        val prefName = context.resources.getString(R.string.app_name)
        this.context = context
        sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        sharedPreferences!!.edit()
        
        val prefs = sharedPreferences

        prefs!!.getInt("tl_position", 1)
        prefs.getInt("tr_position", 2)
        prefs.getInt("bl_position", 3)
        prefs.getInt("br_position", 4)

        // The four keys are distinct, so all four areas end up in the map whatever the order.
        addShortcutInteractiveArea(mShortcutBLeft)
        addShortcutInteractiveArea(mShortcutBRight)
        addShortcutInteractiveArea(mShortcutTRight)
        addShortcutInteractiveArea(mShortcutTLeft)
    }
}
