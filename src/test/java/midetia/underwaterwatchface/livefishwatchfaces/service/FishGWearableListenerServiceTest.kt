/*
 * Feeds the listener service data items and messages as a paired phone would, then checks what it
 * leaves behind. That covers files under the app's files folder, keys in its shared preferences,
 * local broadcasts and messages sent back to the phone. JUnit makes a new instance for each test,
 * so the service and the receiver are created again each time. The receiver is registered in init
 * and removed in tearDown, which also clears PairedNodes. item builds a data map, zip builds an
 * animation archive for it, and deliver hands the maps over on a worker thread and waits until the
 * service answers with a toast or a phone message.
 */
package midetia.underwaterwatchface.livefishwatchfaces.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PairedNodes
import midetia.underwaterwatchface.livefishwatchfaces.AppTestRunner
import midetia.underwaterwatchface.livefishwatchfaces.FishWatchFace
import midetia.underwaterwatchface.livefishwatchfaces.R
import midetia.underwaterwatchface.livefishwatchfaces.idleUntil
import midetia.underwaterwatchface.livefishwatchfaces.offMainThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(AppTestRunner::class)
class FishGWearableListenerServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0)
    private val files = context.filesDir
    private val phone = Node("phone", "Phone")
    private val service = Robolectric.setupService(FishGWearableListenerService::class.java)
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.add(intent)
        }
    }

    init {
        val filter = IntentFilter(context.packageName + ".BG_CHANGE")
        filter.addAction(context.packageName + ".BG_CHANGE_LOADING")
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        PairedNodes.clear()
    }

    /**
     * Each entry holds its own name as bytes. The bytes are read only after use has closed the
     * stream, which is what writes the zip's closing directory.
     */
    private fun zip(vararg entries: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach {
                zip.putNextEntry(ZipEntry(it))
                zip.write(it.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    /**
     * A non-Boolean animated value is stored as a string, to test a wrongly typed field. Assets
     * ending in .zip become a two-frame archive, and every other asset's content is its own name;
     * that is why w_data.json reads back as "w_data.json".
     */
    private fun item(animated: Any, digital: Boolean, time: Long, vararg assets: String) = DataMap().apply {
        if (animated is Boolean) putBoolean("is_animated", animated) else putString("is_animated", animated.toString())
        putBoolean("is_digital", digital)
        putInt("view_gravity", 1)
        putLong("time", time)
        assets.forEach { putAsset(it, Asset.createFromBytes(if (it.endsWith(".zip")) zip("Comp_000.webp", "Comp_001.webp") else it.toByteArray())) }
    }

    /**
     * Delivers the items as Google Play services does, on a worker thread, then runs the main looper
     * until the info-dialog thread it may start has ended (a toast or a message), so that no thread
     * outlives its test.
     */
    private fun deliver(vararg maps: DataMap, path: String = "/butterfly") {
        // Counts taken before delivery make the wait end only on a new toast or a new message.
        val toasts = ShadowToast.shownToastCount()
        val sent = PairedNodes.messages(phone.id).size
        offMainThread {
            service.onDataChanged(DataEventBuffer(maps.map { DataEvent(DataEvent.TYPE_CHANGED, DataItem(Uri.parse("wear://phone$path"), it)) }))
        }
        idleUntil(2_000) { ShadowToast.shownToastCount() > toasts || PairedNodes.messages(phone.id).size > sent }
    }

    /**
     * Waits until at least count messages have arrived, then returns all of them as text.
     */
    private fun sentToPhone(count: Int): List<String> {
        idleUntil { PairedNodes.messages(phone.id).size >= count }
        return PairedNodes.messages(phone.id).map { String(it) }
    }

    @Test
    fun anAnimatedDigitalItemIsSavedUnzippedStoredAndAnnounced() {
        // Paired without a capability, which is enough for the info dialog message checked below.
        PairedNodes.pair(phone)
        deliver(item(true, true, 500, "w_animation.zip", "com_font.ttf", "w_data.json"))

        // The archive is unpacked into a folder named after the asset without .zip, and the
        // preference under the asset's name holds that folder's path.
        val folder = File(files, "animation/digital/w_animation")
        assertEquals(listOf("Comp_000.webp", "Comp_001.webp"), folder.list()!!.sorted())
        assertEquals("w_data.json", File(files, "animation/digital/w_data.json").readText())
        assertEquals(folder.path, prefs.getString("w_animation.zip", null))
        assertEquals(File(files, "animation/digital/com_font.ttf").path, prefs.getString("com_font.ttf", null))
        assertTrue(prefs.getBoolean("watch_type_animated", false) && prefs.getBoolean("watch_type_digital", false))
        assertEquals(1, prefs.getInt("gravity", 0))
        assertEquals(500L, prefs.getLong("time_stamp", 0))
        assertEquals(listOf(context.packageName + ".BG_CHANGE"), broadcasts.map { it.action })
        assertEquals(listOf("info dialog"), sentToPhone(1))
    }

    @Test
    fun messagesStoreTheSettingsAnnounceThemAndAnswerTheVersion() {
        PairedNodes.pair(phone)
        offMainThread {
            // toggleShort_true_5_6_7_0_2 sets the toggle to true and tl=5, tr=6, bl=7, br=0,
            // gravity=2; toggleCom_true_3_0_1 sets its own toggle and l=3, r=0, c=1.
            service.onMessageReceived(MessageEvent("/message_path", "toggleShort_true_5_6_7_0_2".toByteArray()))
            service.onMessageReceived(MessageEvent("/message_path", "toggleCom_true_3_0_1".toByteArray()))
            service.onMessageReceived(MessageEvent("/message_path_loading", ByteArray(0)))
            service.onMessageReceived(MessageEvent("/message_version", ByteArray(0)))
        }
        assertTrue(prefs.getBoolean("toggle_button_status", false))
        assertEquals(listOf(5, 6, 7, 0, 2), listOf("tl_position", "tr_position", "bl_position", "br_position", "gravity").map { prefs.getInt(it, -1) })
        assertTrue(prefs.getBoolean("toggle_button_complication_status", false))
        assertEquals(listOf(3, 0, 1), listOf("l_position", "r_position", "c_position").map { prefs.getInt(it, -1) })
        // The two settings messages and the loading path give these three broadcasts in order; the
        // version request gives none.
        assertEquals(listOf("BG_CHANGE", "BG_CHANGE", "BG_CHANGE_LOADING").map { context.packageName + "." + it }, broadcasts.map { it.action })
        assertEquals("complication", broadcasts[0].getStringExtra("from"))
        assertEquals(listOf("version_2"), sentToPhone(1))
    }

    @Test
    fun eachModeSavesItsOwnFiles() {
        // No phone is paired here, so each delivery ends on the not-connected toast.
        deliver(item(false, true, 1, "date_time.ttf", "w_padding.json"))
        deliver(item(false, false, 2, "bg.webp", "hour.png", "minute.png", "second.png", "w_data.json"))
        deliver(item(true, false, 3, "w_animation.zip", "hour.webp", "minute.webp", "second.webp", "w_data.json", "com_font.ttf",
            "complication.webp", "overlay.webp"))

        // Keeps the names whose files exist, in the given order, so equality with the input means
        // every one was saved.
        val saved = { mode: String, names: List<String> -> names.map { File(files, "$mode/$it") }.filter { it.exists() }.map { it.name } }
        assertEquals(listOf("date_time.ttf", "w_padding.json"), saved("static/digital", listOf("date_time.ttf", "w_padding.json")))
        val analog = listOf("bg.webp", "hour.png", "minute.png", "second.png", "w_data.json")
        assertEquals(analog, saved("static/analog", analog))
        val animatedAnalog = listOf("w_animation", "hour.webp", "minute.webp", "second.webp", "w_data.json", "com_font.ttf", "complication.webp", "overlay.webp")
        assertEquals(animatedAnalog, saved("animation/analog", animatedAnalog))
        assertEquals(File(files, "static/digital/w_padding.json").path, prefs.getString("w_padding.json", null))
        assertEquals(File(files, "animation/analog/overlay.webp").path, prefs.getString("overlay.webp", null))

        // The next animated analog item comes without an overlay: its key is cleared.
        deliver(item(true, false, 4, "w_animation.zip", "hour.webp", "minute.webp", "second.webp", "w_data.json", "com_font.ttf", "complication.webp"))
        assertNull(prefs.getString("overlay.webp", null))

        // A change on another path leaves the stored watch type and gravity as they are.
        deliver(item(false, true, 5), path = "/other")
        assertTrue(prefs.getBoolean("watch_type_animated", false) && !prefs.getBoolean("watch_type_digital", true))
        assertEquals(1, prefs.getInt("gravity", 0))
    }

    @Test
    fun aZipEntryOutsideTheFolderIsRefused() {
        val map = item(true, true, 1, "com_font.ttf", "w_data.json")
        // "../../escaped.txt" would resolve two levels above the unpack folder.
        map.putAsset("w_animation.zip", Asset.createFromBytes(zip("Comp_000.webp", "../../escaped.txt")))
        // The refusal reaches the test as the exception thrown out of deliver.
        val refused = runCatching { deliver(map) }.exceptionOrNull()

        assertTrue("$refused", refused is SecurityException)
        assertFalse(File(files, "escaped.txt").exists() || File(files, "animation/escaped.txt").exists())
    }

    @Test
    fun aWronglyTypedFieldCountsAsItsDefaultAndTheTimestampNeverGoesBack() {
        // Both items arrive in one buffer. The second item's is_animated is the string "yes",
        // which is read as false, so the item is saved as static digital. Its time of 300 is older
        // than the stored 900, so the stored value stays.
        deliver(item(true, true, 900, "w_animation.zip", "com_font.ttf", "w_data.json"), item("yes", true, 300, "date_time.ttf", "w_padding.json"))

        assertFalse(prefs.getBoolean("watch_type_animated", true))
        assertTrue(File(files, "static/digital/w_padding.json").exists())
        assertEquals(900L, prefs.getLong("time_stamp", 0))
    }

    @Test
    fun infoDialogGoesOnlyWhenTheFaceIsNotRunning() {
        // Not paired yet, so the service shows a toast instead of messaging the phone.
        deliver(item(false, true, 1, "date_time.ttf", "w_padding.json"))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wear OS Watch not connected", ShadowToast.getTextOfLatestToast())

        PairedNodes.pair(phone)
        // Listing FishWatchFace among the running services makes the service treat the face as
        // already shown.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, FishWatchFace::class.java) }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        deliver(item(false, true, 2, "date_time.ttf", "w_padding.json"))
        // Gives the dialog thread a short while to send anything; the list must stay empty.
        idleUntil(500) { PairedNodes.messages(phone.id).isNotEmpty() }
        assertEquals(emptyList<String>(), PairedNodes.messages(phone.id))
    }
}
