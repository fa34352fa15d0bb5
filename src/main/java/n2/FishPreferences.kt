package n2

import android.content.Context
import android.content.SharedPreferences
import midetia.underwaterwatchface.livefishwatchfaces.R

/**
 * The app's shared preferences, in the file named after app_name that the rest of the app uses.
 */
class FishPreferences(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences(context.resources.getString(R.string.app_name), Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
