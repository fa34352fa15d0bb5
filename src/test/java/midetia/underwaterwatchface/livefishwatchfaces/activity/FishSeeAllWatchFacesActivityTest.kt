/*
 * Checks the screen that lists every watch face of the given groups, opened with the url_list,
 * type_list and selected_pos extras. The faces of all groups are shown as one flat list in group
 * order. A click does one of two things. When the face's folder already exists in the app's files,
 * it stores the choice and closes the screen at once. Otherwise the screen stays open behind a
 * loading dialog that holds the clicked face's file URLs. The stored keys depend on the mode saved
 * in the app's shared preferences, so the second test clears them and sets each mode in turn.
 */
package midetia.underwaterwatchface.livefishwatchfaces.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import midetia.underwaterwatchface.livefishwatchfaces.AppTestRunner
import midetia.underwaterwatchface.livefishwatchfaces.R
import midetia.underwaterwatchface.livefishwatchfaces.models.FishAnimatedWatchFacesModel.DirType
import n2.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(AppTestRunner::class)
class FishSeeAllWatchFacesActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0)
    private val urls = arrayListOf("https://faces.example/reef.zip", "https://faces.example/kelp.zip", "https://faces.example/abyss.zip")

    // Two groups: reef and kelp in the first, abyss in the second; each face's files in its own dir.
    private val types = arrayListOf(
        DirType("", arrayListOf(files("reef", 2), files("kelp", 1))),
        DirType("", arrayListOf(files("abyss", 3)))
    )

    /**
     * files("reef", 2) gives DirType("reef", [.../reef/file1, .../reef/file2]), and each inner
     * entry has a null list.
     */
    private fun files(face: String, count: Int) =
        DirType(face, ArrayList((1..count).map { DirType("https://faces.example/$face/file$it", null) }))

    private fun screen(selected: Int = 1): FishSeeAllWatchFacesActivity {
        val intent = Intent(context, FishSeeAllWatchFacesActivity::class.java)
            .putStringArrayListExtra("url_list", urls)
            .putParcelableArrayListExtra("type_list", types)
            .putExtra("selected_pos", selected)
        val screen = Robolectric.buildActivity(FishSeeAllWatchFacesActivity::class.java, intent).setup().get()
        // Idling the main looper after setup lets work the activity posted finish before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    private fun FishSeeAllWatchFacesActivity.row(index: Int) = binding.rvWatchFaces.getChildAt(index) as TextView

    @Test
    fun listsTheFacesWithTheSelectedOneMarked() {
        val screen = screen(selected = 1)
        val rows = (0 until screen.binding.rvWatchFaces.childCount).map { screen.row(it) }
        assertEquals(listOf("reef", "kelp", "abyss"), rows.map { it.text.toString() })
        assertEquals(listOf(false, true, false), rows.map { it.isSelected })
        assertEquals(Color.parseColor("#1E5FA8"), (rows[1].background as ColorDrawable).color)
        // No ad view is added to the ad container in this run.
        assertEquals(0, screen.binding.flAds.childCount)
    }

    @Test
    fun aDownloadedFaceIsChosenAtOnceInEachMode() {
        // An existing folder named after the face is what marks kelp as downloaded.
        File(context.filesDir, "kelp").mkdirs()
        // The keys are ((animated, digital) to folder-name key) to position key, with the names
        // written exactly as the app stores them.
        val keys = mapOf(
            (true to true) to "animate_digital_selected_folder_name" to "animated_digital_selected_pos",
            (true to false) to "animated_analog_selected_folder_name" to "animated_analog_selected_pos",
            (false to true) to "static_digital_selected_folder_name" to "static_digital_selected_pos",
            (false to false) to "static_analog_selected_folder_name" to "static_analog_selected_pos"
        )
        for ((modeAndName, positionKey) in keys) {
            val (mode, nameKey) = modeAndName
            // Clearing first and committing synchronously means the map checked after the click
            // holds only what this click wrote.
            prefs.edit().clear().putBoolean("is_animated", mode.first).putBoolean("watch_type_digital", mode.second).commit()
            val screen = screen()
            screen.row(1).performClick()

            // The exact map shows that each mode writes its own two keys and none belonging to
            // another mode.
            assertEquals(mapOf("main_list_position" to 1, nameKey to "kelp", positionKey to 1), prefs.all.filterKeys { it.contains("_selected_") || it == "main_list_position" })
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals(1, shadowOf(screen).resultIntent.getIntExtra("position", -1))
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun aFaceNotYetDownloadedShowsTheLoadingDialogForItsOwnFiles() {
        val screen = screen()
        // Row 2 is abyss, whose folder does not exist, so the screen stays open. With no mode
        // stored, the test expects the choice under the animated analog key.
        screen.row(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, prefs.getInt("main_list_position", -1))
        assertEquals("abyss", prefs.getString("animated_analog_selected_folder_name", null))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog && dialog.isShowing && !screen.isFinishing)
        // Index 2 of the flattened list is the second group's only face.
        val selected = FishSeeAllWatchFacesActivity::class.java.getDeclaredField("selectedUrls").apply { isAccessible = true }.get(screen)
        assertEquals((1..3).map { "https://faces.example/abyss/file$it" }, selected)
        // runBlocking waits for the suspend download to finish; the expected result names the last
        // of the three files.
        assertEquals("file3", runBlocking { FishSeeAllWatchFacesActivity.downloadAssets(screen, selected as ArrayList<String>) })
    }

    @Test
    fun backAndTheToolbarsHomeCancel() {
        var screen = screen()
        screen.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)

        screen = screen()
        // The toolbar's up button arrives as the android.R.id.home menu item and cancels the
        // screen just as back does.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
