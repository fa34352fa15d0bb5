package midetia.underwaterwatchface.livefishwatchfaces

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PairedNodes
import midetia.underwaterwatchface.livefishwatchfaces.activity.FishSeeAllWatchFacesActivity
import midetia.underwaterwatchface.livefishwatchfaces.models.FishAnimatedWatchFacesModel
import midetia.underwaterwatchface.livefishwatchfaces.service.FishGWearableListenerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The app's start: Robolectric hosts the app, and this sets its parts going as the Wear host, Google
 * Play services and the paired phone would, printing a line a step. Inputs (system properties):
 * face=DIR (its files are sent as one "/butterfly" item), animated, digital, messages=path:payload,...
 * and urls=url,... for the see-all screen. Pictures go to target/start/.
 */
@RunWith(AppTestRunner::class)
class Start {
    /**
     * Created with the test instance, so save can write without checking first; each run
     * overwrites pictures of the same name.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        val phone = Node("phone", "Stand-in phone")
        // Pairing comes first so that every component started below runs with the phone already
        // present.
        PairedNodes.pair(phone, FishConnectionHelper.CAPABILITY_WEAR_APP)
        println("start: paired $phone, which advertises ${FishConnectionHelper.CAPABILITY_WEAR_APP}")

        val main = Robolectric.buildActivity(FishMainActivity::class.java).setup().get()
        idleUntil { main.textInstall!!.text == "Open on Phone" }
        println("start: FishMainActivity shows \"${main.textInstall!!.text}\" (watch connected: ${main.isWatchConnect})")

        // The 454 by 454 surface sets the size of both saved face pictures.
        val engine = Robolectric.setupService(FishWatchFace::class.java).onCreateEngine() as FishWatchFace.Engine
        engine.attach(454, 454)
        idleUntil { true }
        save(engine.surfaceBitmap, "face.png")
        val mode = (if (engine.isAnimated) "animated " else "static ") + if (engine.analog) "analog" else "digital"
        println("start: FishWatchFace drew its $mode face into target/start/face.png (default providers ${engine.defaultProviders})")

        val listener = Robolectric.setupService(FishGWearableListenerService::class.java)
        // Counts the messages already sent to the phone, so the wait further down ends only on a
        // new one.
        val sent = PairedNodes.messages(phone.id).size
        System.getProperty("face")?.takeIf { it.isNotEmpty() }?.let { dir ->
            val map = DataMap()
            // toBoolean on a missing property gives false, as it does for any text other than true
            // in any letter case.
            map.putBoolean("is_animated", System.getProperty("animated").toBoolean())
            map.putBoolean("is_digital", System.getProperty("digital").toBoolean())
            map.putLong("time", System.currentTimeMillis())
            // Each regular file becomes an asset under its own name, and subfolders are skipped; a
            // folder that does not exist makes listFiles return null, and the !! then throws.
            File(dir).listFiles()!!.filter { it.isFile }.forEach { map.putAsset(it.name, Asset.createFromBytes(it.readBytes())) }
            val item = DataItem(Uri.parse("wear://phone/butterfly"), map)
            offMainThread { listener.onDataChanged(DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item)))) }
            println("start: FishGWearableListenerService took the files of $dir as a /butterfly item")
        }
        System.getProperty("messages")?.split(',')?.filter { it.contains(':') }?.forEach {
            // limit = 2 keeps later colons in the payload: "a:b:c" gives path a and payload b:c. A
            // payload cannot hold a comma, because the list is split on commas first.
            val (path, payload) = it.split(':', limit = 2)
            offMainThread { listener.onMessageReceived(MessageEvent(path, payload.toByteArray())) }
            println("start: FishGWearableListenerService took message $path \"$payload\"")
        }
        // Without a face the second condition already holds, so only a delivered item makes this
        // wait for a new message to the phone.
        idleUntil { PairedNodes.messages(phone.id).size > sent || System.getProperty("face").isNullOrEmpty() }
        idleUntil { !engine.sharedPreferences.getBoolean("share_loading", false) }
        engine.invalidate()
        idleUntil { true }
        save(engine.surfaceBitmap, "face-changed.png")
        println("start: the phone got ${PairedNodes.messages(phone.id).map { String(it) }}; redrawn face in target/start/face-changed.png")

        // An absent property becomes an empty string, whose split gives one empty entry; the
        // filter drops it, leaving an empty list.
        val urls = ArrayList(System.getProperty("urls").orEmpty().split(',').filter { it.isNotEmpty() })
        val seeAll = Robolectric.buildActivity(
            FishSeeAllWatchFacesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), FishSeeAllWatchFacesActivity::class.java)
                .putStringArrayListExtra("url_list", urls)
                .putParcelableArrayListExtra("type_list", ArrayList<FishAnimatedWatchFacesModel.DirType>())
                .putExtra("selected_pos", 0)
        ).setup().get()
        idleUntil { true }
        val rows = seeAll.binding.rvWatchFaces
        val names = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).let { row -> row.text.toString() + if (row.isSelected) " (selected)" else "" } }
        println("start: FishSeeAllWatchFacesActivity lists $names")

        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)
        val curve = FishCurveTextView(context, null)
        curve.textSize = 22f
        curve.paint.textSize = 22f
        val bitmap = Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.BLACK)
        // Exact specs of 454 both ways make the view take the bitmap's full square before it
        // draws.
        curve.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY))
        curve.layout(0, 0, 454, 454)
        curve.draw(android.graphics.Canvas(bitmap))
        save(bitmap, "curve.png")
        println("start: FishCurveTextView drew its labels into target/start/curve.png")
    }

    private fun save(bitmap: Bitmap, name: String) {
        // PNG is lossless, so the quality of 100 has no effect; use closes the file even if
        // compress fails.
        File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
