/*
 * Runs FishWatchFace's engine on a 454 x 454 surface under Robolectric and checks the pixels it
 * draws in each face mode. It also covers ambient and mute, the clock and time zone,
 * complications, shortcuts and the applying state of a face change. Each test writes preferences,
 * and sometimes files under filesDir, before startEngine, since the engine is built from them. The
 * test then reads surfaceBitmap, after redraw where state has changed. setTime sets clock hours in
 * UTC, and every engine is kept so that tearDown can destroy it, clear pairings and restore the
 * zone.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.watchface.WatchFaceService
import android.view.SurfaceView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PairedNodes
import midetia.underwaterwatchface.livefishwatchfaces.shortcut.FishAppShortCut
import midetia.underwaterwatchface.livefishwatchfaces.shortcut.FishCheckInteractiveArea
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

// The face's own classes are instrumented so that their clock is Robolectric's, which a test sets.
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["midetia.underwaterwatchface.livefishwatchfaces"])
class FishWatchFaceTest {
    /**
     * Idling this looper delivers the engine's posted frames, broadcasts and redraws; without it,
     * no assertion would see them.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file, named after app_name, that the engine reads.
     */
    private val prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0)

    init {
        // Set at construction so the hours given to setTime are also the face's clock hours;
        // tearDown resets it after a test that changes the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    private val engines = ArrayList<FishWatchFace.Engine>()

    // The local broadcast manager outlives a test, so each engine is destroyed, as the host would.
    @After
    fun tearDown() {
        // Destroying each engine here means no engine from one test still receives the next test's
        // BG_CHANGE broadcasts.
        engines.forEach { it.onDestroy() }
        PairedNodes.clear()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    /** Sets the clock to that time of 1 January 1970, UTC. */
    private fun setTime(hours: Int, minutes: Int, seconds: Int) {
        // Milliseconds from the epoch: 3:30:15 gives ((3 * 60 + 30) * 60 + 15) * 1000 = 12 615
        // 000.
        SystemClock.setCurrentTimeMillis(((hours * 60L + minutes) * 60 + seconds) * 1000)
    }

    /** The colour at distance r from the centre of a 454 px face, at that angle clockwise from 12. */
    private fun Bitmap.at(degrees: Double, r: Double): Int {
        val angle = Math.toRadians(degrees)
        // y is subtracted because bitmap rows grow downward. At 90 degrees and r 170 the pixel is
        // (397, 227).
        return getPixel((227 + r * sin(angle)).toInt(), (227 - r * cos(angle)).toInt())
    }

    private fun startEngine(): FishWatchFace.Engine {
        // onCreateEngine is called directly on the created service. After attach gives the 454 px
        // surface, idling lets the first frame draw before the bitmap is read.
        val engine = Robolectric.setupService(FishWatchFace::class.java).onCreateEngine() as FishWatchFace.Engine
        engines.add(engine)
        engine.attach(454, 454)
        mainLooper.idle()
        return engine
    }

    private fun redraw(engine: FishWatchFace.Engine): Bitmap {
        // invalidate only asks for a draw. Idling performs it, and surfaceBitmap then holds the
        // new frame.
        engine.invalidate()
        mainLooper.idle()
        return engine.surfaceBitmap
    }

    /** The box around the white (text) pixels inside the area. */
    private fun whiteBounds(face: Bitmap, area: Rect = Rect(0, 0, face.width, face.height)): Rect {
        val box = Rect()
        // Every pixel of the area is visited, and only exact Color.WHITE counts, so antialiased
        // text edges are left out. An area with no white gives an empty Rect.
        for (y in area.top until area.bottom) for (x in area.left until area.right) {
            if (face.getPixel(x, y) == Color.WHITE) box.union(Rect(x, y, x + 1, y + 1))
        }
        return box
    }

    private fun image(file: File, width: Int, height: Int, color: String): String {
        file.parentFile!!.mkdirs()
        // A solid PNG of one colour, so any pixel sampled from it shows that colour.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.parseColor(color))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private fun text(file: File, content: String): String {
        file.parentFile!!.mkdirs()
        file.writeText(content)
        return file.path
    }

    private fun font(file: File): String {
        file.parentFile!!.mkdirs()
        // Copies the bundled date_time.ttf asset, so a stored font path points to a real font
        // file.
        context.assets.open("date_time.ttf").use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }

    /** Stores the files of a static analog face, as the listener does. */
    private fun SharedPreferences.Editor.staticAnalogFiles(): SharedPreferences.Editor {
        // Keys are the file names and values their paths under static/analog. The hands are tall,
        // narrow solid bars in distinct colours.
        val dir = context.filesDir
        return this
            .putString("bg.webp", image(File(dir, "static/analog/bg.webp"), 64, 64, "#402000"))
            .putString("hour.png", image(File(dir, "static/analog/hour.png"), 40, 300, "#FFFF00"))
            .putString("minute.png", image(File(dir, "static/analog/minute.png"), 28, 420, "#00FF00"))
            .putString("second.png", image(File(dir, "static/analog/second.png"), 12, 480, "#FF00FF"))
            .putString("w_data.json", text(File(dir, "static/analog/w_data.json"), """{"hour": 24, "minute": 24, "second": 64}"""))
    }

    /**
     * The area's mPX and mPY, cut to whole pixels, serve as its tap point.
     */
    private fun FishCheckInteractiveArea.centre() = Pair(mPX.toInt(), mPY.toInt())

    private fun tap(engine: FishWatchFace.Engine, x: Int, y: Int) {
        // Idling after the tap lets any started activity, broadcast or toast be recorded.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, x, y)
        mainLooper.idle()
    }

    @Test
    fun drawsTheBundledAnimatedDigitalFaceWhenNothingIsStored() {
        val engine = startEngine()
        val face = engine.surfaceBitmap

        // Frame 0 of anim/w_animation behind, the time text at anim/w_data.json's x1, y1 (in 1024ths).
        assertEquals(Color.parseColor("#0B3D5C"), face.getPixel(5, 5))
        // x1 220 and y1 400, in 1024ths of 454 px, give a left of 97 and a top of 177 after
        // integer division.
        assertEquals(Rect(454 * 220 / 1024, 454 * 400 / 1024, 362, 280), engine.timeRect)
        val text = whiteBounds(face, engine.timeRect)
        // The text's top lies in the rect's upper half, and its left and right edges each lie
        // within 30 px of the rect's.
        assertTrue("time text at $text", text.top in engine.timeRect.top..engine.timeRect.centerY())
        assertTrue(text.left - engine.timeRect.left < 30 && engine.timeRect.right - text.right < 30)

        // The frames move on by themselves: frame 1 after one frame's duration (4 frames: 4 ms).
        mainLooper.idleFor(Duration.ofMillis(5))
        // face is the bitmap read before the wait. It now shows frame 1, so the engine redrew into
        // that same bitmap without any invalidate.
        assertEquals(Color.parseColor("#0F5277"), face.getPixel(5, 5))
    }

    @Test
    fun drawsTheBundledAnimatedAnalogFaceWithHandsAtTheTime() {
        // Complications are on with both slots set, so the plates checked below are drawn.
        prefs.edit().putBoolean("watch_type_digital", false).putBoolean("toggle_button_complication_status", true)
            .putInt("l_position", 1).putInt("r_position", 2).commit()
        // 3:30:15 puts the hour hand at 3.5 * 30 = 105 degrees, the minute hand at 30 * 6 = 180
        // and the second hand at 15 * 6 = 90.
        setTime(3, 30, 15)
        val face = startEngine().surfaceBitmap

        // animA's hands: hour at 105 degrees, minute at 180, second at 90.
        assertEquals(Color.WHITE, face.at(105.0, 60.0))
        // Each sample sits on its own hand's angle, where no other hand passes.
        assertEquals(Color.parseColor("#9BD8FF"), face.at(180.0, 150.0))
        assertEquals(Color.parseColor("#FF5A36"), face.at(90.0, 170.0))
        // animA's complication plates, 10 px either side of the centre line above the bottom.
        assertEquals(Color.parseColor("#062A40"), face.getPixel(131, 315))
        assertEquals(Color.parseColor("#062A40"), face.getPixel(323, 315))
    }

    @Test
    fun complicationPlatesKeepTheirSizeThroughFaceAndSurfaceChanges() {
        val phone = Node("phone", "Phone")
        // The paired phone receives a message on each face change, which lets the test wait for
        // both sends at the end.
        PairedNodes.pair(phone)
        prefs.edit().putBoolean("watch_type_animated", false).putBoolean("watch_type_digital", false)
            .putBoolean("toggle_button_complication_status", true).putInt("l_position", 1).putInt("r_position", 2)
            .staticAnalogFiles()
            .commit()
        val engine = startEngine()
        // The left complication's plate, recorded before any change.
        val plate = engine.rectLeft

        // To the bundled digital face and back, then a second surface change: complication_bg at the same size.
        for (digital in listOf(true, false)) {
            // Setting both flags together switches between the bundled animated digital face and
            // the stored static analog face.
            prefs.edit().putBoolean("watch_type_animated", digital).putBoolean("watch_type_digital", digital).commit()
            // BG_CHANGE on the local broadcast manager makes the engine reload its face from the
            // preferences.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(context.packageName + ".BG_CHANGE"))
            mainLooper.idle()
        }
        assertEquals(plate, engine.rectLeft)
        // A surface change on its own must not resize the plate either.
        engine.onSurfaceChanged(SurfaceView(context).holder, 0, 454, 454)
        assertEquals(plate, engine.rectLeft)
        // The pixel just inside the plate's bottom-right corner shows the plate colour, so the
        // plate is drawn at the recorded size.
        assertEquals(Color.parseColor("#062A40"), redraw(engine).getPixel(plate.right - 2, plate.bottom - 2))
        // Both changes have told the phone, so no sending thread outlives the test.
        idleUntil { PairedNodes.messages(phone.id).size == 2 }
    }

    @Test
    fun drawsTheFaceFromTheStoredFilesOfEachMode() {
        val dir = context.filesDir
        setTime(3, 30, 15)

        // Static analog: bg.webp behind the stored hands, sized by w_data.json's offsets.
        prefs.edit().clear().putBoolean("watch_type_animated", false).putBoolean("watch_type_digital", false)
            .staticAnalogFiles()
            .commit()
        // Each mode starts from cleared preferences and a new engine, so nothing from the mode
        // before carries over.
        var face = startEngine().surfaceBitmap
        assertEquals(Color.parseColor("#402000"), face.getPixel(5, 5))
        // The stored yellow hour bar, at 105 degrees.
        assertEquals(Color.parseColor("#FFFF00"), face.at(105.0, 60.0))

        // Static digital: the stored w_padding.json's text sizes and date_time.ttf.
        prefs.edit().clear().putBoolean("watch_type_animated", false).putBoolean("watch_type_digital", true)
            .putString("w_padding.json", text(File(dir, "static/digital/w_padding.json"), """{"time": 300, "date": 50, "color": "#FFFFFF"}"""))
            .putString("date_time.ttf", font(File(dir, "static/digital/date_time.ttf")))
            .commit()
        var engine = startEngine()
        // The time size is scaled from 1024ths: 454 * 300 / 1024 = 133 px.
        assertEquals(454f * 300 / 1024, engine.timePaint.textSize, 1f)
        assertEquals(Color.parseColor("#0A2A4A"), engine.surfaceBitmap.getPixel(5, 450))

        // Animated digital: the frames unzipped into w_animation/, with its w_data.json.
        prefs.edit().clear().putBoolean("watch_type_animated", true).putBoolean("watch_type_digital", true)
            .putString("w_animation.zip", File(dir, "animation/digital/w_animation").path)
            .putString("com_font.ttf", font(File(dir, "animation/digital/com_font.ttf")))
            .putString("w_data.json", text(File(dir, "animation/digital/w_data.json"),
                """{"time": 150, "date": 50, "x1": 100, "y1": 100, "x2": 100, "y2": 300, "color": "#FFFFFF"}"""))
            .commit()
        // These frames are written after the preferences but before startEngine. The
        // w_animation.zip key holds this folder's path, and frame_000 sorts first.
        image(File(dir, "animation/digital/w_animation/frame_000.png"), 454, 454, "#203040")
        image(File(dir, "animation/digital/w_animation/frame_001.png"), 454, 454, "#304050")
        engine = startEngine()
        assertEquals(Color.parseColor("#203040"), engine.surfaceBitmap.getPixel(5, 450))
        // x1 and y1 of 100 give 454 * 100 / 1024 = 44 for the left and top. Only those two edges
        // are checked.
        assertEquals(Rect(44, 44, engine.timeRect.right, engine.timeRect.bottom), engine.timeRect)

        // Animated analog: unzipped frames, stored hands, plate and overlay.
        prefs.edit().clear().putBoolean("watch_type_animated", true).putBoolean("watch_type_digital", false)
            .putString("w_animation.zip", File(dir, "animation/analog/w_animation").path)
            .putString("hour.webp", image(File(dir, "animation/analog/hour.webp"), 40, 300, "#FFFF00"))
            .putString("minute.webp", image(File(dir, "animation/analog/minute.webp"), 28, 420, "#00FF00"))
            .putString("second.webp", image(File(dir, "animation/analog/second.webp"), 12, 480, "#FF00FF"))
            .putString("complication.webp", image(File(dir, "animation/analog/complication.webp"), 200, 120, "#101010"))
            .putString("overlay.webp", image(File(dir, "animation/analog/overlay.webp"), 200, 200, "#805030"))
            .putString("com_font.ttf", font(File(dir, "animation/analog/com_font.ttf")))
            .putString("w_data.json", text(File(dir, "animation/analog/w_data.json"),
                """{"hour": 24, "minute": 24, "second": 64, "color": "#FFFFFF"}"""))
            .commit()
        image(File(dir, "animation/analog/w_animation/frame_000.png"), 454, 454, "#504030")
        face = startEngine().surfaceBitmap
        assertEquals(Color.parseColor("#504030"), face.getPixel(5, 5))
        // No hand lies at 315 degrees at this time, so the overlay's colour shows 30 px from the
        // centre.
        assertEquals(Color.parseColor("#805030"), face.at(315.0, 30.0))
        // The stored minute bar, at 180 degrees.
        assertEquals(Color.parseColor("#00FF00"), face.at(180.0, 150.0))
    }

    @Test
    fun fallsBackToTheBundledSetWhenAStoredFileIsMissing() {
        val dir = context.filesDir
        // Only the background and w_data.json are stored, with none of the hand images that
        // staticAnalogFiles adds.
        prefs.edit().putBoolean("watch_type_animated", false).putBoolean("watch_type_digital", false)
            .putString("bg.webp", image(File(dir, "static/analog/bg.webp"), 64, 64, "#402000"))
            .putString("w_data.json", text(File(dir, "static/analog/w_data.json"), """{"hour": 24, "minute": 24, "second": 64}"""))
            .commit()

        // No stored hour.png: animA's first frame and hands instead.
        setTime(3, 30, 15)
        val face = startEngine().surfaceBitmap
        // The whole stored set is replaced: even the stored bg.webp colour gives way to animA's
        // first frame.
        assertEquals(Color.parseColor("#0D4D4A"), face.getPixel(5, 5))
        assertEquals(Color.WHITE, face.at(105.0, 60.0))
    }

    @Test
    fun ambientDimsTheBackgroundAndStopsTheAnimationUntilItEnds() {
        val engine = startEngine()
        // Low-bit ambient is set as a property before ambient mode begins.
        engine.onPropertiesChanged(Bundle().apply { putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true) })
        engine.onAmbientModeChanged(true)
        var face = redraw(engine)

        // #0B3D5C through the #222222 multiply: about 13 % of each channel.
        val dimmed = face.getPixel(5, 5)
        // #0B3D5C has green 61 and blue 92. Scaled by 0x22 / 255, about 0.133, they give 8 and 12,
        // inside the ranges checked.
        assertTrue(Color.blue(dimmed) in 10..14 && Color.green(dimmed) in 7..10)
        // Ambient stops the frame animation; leaving ambient starts it again.
        assertFalse(engine.animationDrawable!!.isRunning)
        assertEquals(Color.WHITE, engine.timePaint.color)

        engine.onAmbientModeChanged(false)
        assertTrue(engine.animationDrawable!!.isRunning)
        face = redraw(engine)
        // Back out of ambient, the frame colour is no longer dimmed.
        assertEquals(Color.parseColor("#0B3D5C"), face.getPixel(5, 5))
    }

    @Test
    fun ambientAnalogHasNoSecondHandAndMuteDimsTheHands() {
        prefs.edit().putBoolean("watch_type_digital", false).commit()
        setTime(3, 30, 15)
        val engine = startEngine()
        engine.onAmbientModeChanged(true)
        var face = redraw(engine)
        // In ambient the second hand's red is absent at its spot, while the hour hand stays white.
        assertNotEquals(Color.parseColor("#FF5A36"), face.at(90.0, 170.0))
        assertEquals(Color.WHITE, face.at(105.0, 60.0))

        engine.onAmbientModeChanged(false)
        // INTERRUPTION_FILTER_NONE is the mute case.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE)
        // Alpha 100 gives 100 / 255, about 0.39, of white's red over a near-black frame, within
        // the 0.05 allowed.
        face = redraw(engine)
        // The white hour hand at alpha 100 over the dark frame: about 40 % white.
        assertEquals(0.4, Color.red(face.at(105.0, 60.0)) / 255.0, 0.05)
    }

    @Test
    fun timeTickRenewsTheTextAndTheTimeZoneReceiverWorksWhileVisible() {
        setTime(5, 12, 0)
        val engine = startEngine()
        // currentTime is hours and minutes, zero-padded.
        assertEquals("05:12", engine.currentTime)
        setTime(5, 13, 0)
        // onTimeTick reads the clock again into currentTime.
        engine.onTimeTick()
        assertEquals("05:13", engine.currentTime)

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // While the face is visible, the time-zone receiver moves mCalendar to the new default
        // zone.
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        mainLooper.idle()
        assertEquals("Asia/Tokyo", engine.mCalendar.timeZone.id)

        // Once the face is hidden, the broadcast changes nothing, so the zone stays Asia/Tokyo
        // although the default went back to UTC.
        engine.onVisibilityChanged(false)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        mainLooper.idle()
        assertEquals("Asia/Tokyo", engine.mCalendar.timeZone.id)
    }

    @Test
    fun complicationsTakeTheirDefaultProvidersDrawTheirDataAndAnswerTaps() {
        prefs.edit().putBoolean("toggle_button_complication_status", true).putInt("l_position", 3).putInt("r_position", 0).commit()
        val engine = startEngine()
        val service = engine.watchFace

        // l_position 3 is COMPLICATION_VALUES[2]; r_position 0 leaves the right slot off.
        assertEquals(service.COMPLICATION_VALUES[2], engine.defaultProviders.get(0))
        // A negative indexOfKey means id 1 has no default provider.
        assertTrue(engine.defaultProviders.indexOfKey(1) < 0)
        // Both ids stay active, even though the right slot has no provider.
        assertEquals(listOf(0, 1), engine.activeComplications.toList())
        // The right slot's drawable has empty bounds, so it takes up no space.
        assertTrue(engine.mComplicationDrawableSparseArray!!.get(1).bounds.isEmpty)
        assertTrue(ShadowLog.getLogsForTag("wear").any { it.msg == "updateComplicationViews(): id: 0" })

        // A broadcast PendingIntent, so a tap shows up among the context's recorded broadcasts.
        val tap = PendingIntent.getBroadcast(context, 0, Intent("complication.tapped"), PendingIntent.FLAG_IMMUTABLE)
        // Short text with a tap action; its white text must appear inside the left slot.
        engine.onComplicationDataUpdate(0, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "72", tap))
        mainLooper.idle()
        val slot = engine.mComplicationDrawableSparseArray!!.get(0).bounds
        assertFalse(whiteBounds(engine.surfaceBitmap, slot).isEmpty)

        // A tap at the slot's centre sends the data's tap action.
        tap(engine, slot.centerX(), slot.centerY())
        assertEquals("complication.tapped", shadowOf(context).broadcastIntents.last().action)

        // With TYPE_NO_PERMISSION and no tap action, the tap instead opens
        // ComplicationHelperActivity for this watch face.
        engine.onComplicationDataUpdate(0, ComplicationData(ComplicationData.TYPE_NO_PERMISSION, null, null))
        tap(engine, slot.centerX(), slot.centerY())
        val request = shadowOf(context).nextStartedActivity
        assertEquals(ComplicationHelperActivity::class.java.name, request.component!!.className)
        assertEquals(ComponentName(context, FishWatchFace::class.java), request.getParcelableExtra<ComponentName>(Intent.EXTRA_COMPONENT_NAME))
    }

    @Test
    fun shortcutsDrawTheirLabelsAndOpenEachCornersApp() {
        // tr_position 0 sets the top-right corner to NONE. The other corners keep the apps checked
        // below: ALARM, FLASH and FIND.PHONE.
        prefs.edit().putBoolean("toggle_button_status", true).putInt("tr_position", 0).commit()
        val engine = startEngine()
        val shortcuts = engine.fishAppShortCut

        val (x, y) = shortcuts.mShortcutTLeft.centre()
        // White label pixels lie within 40 px of the top-left shortcut's tap point.
        assertFalse(whiteBounds(engine.surfaceBitmap, Rect(x - 40, y - 40, x + 40, y + 40)).isEmpty)

        for ((area, type) in listOf(shortcuts.mShortcutTLeft to "ALARM", shortcuts.mShortcutBLeft to "FLASH", shortcuts.mShortcutBRight to "FIND.PHONE")) {
            tap(engine, area.centre().first, area.centre().second)
            // SHORTCUT_APPS gives the package and activity that a tap on each label starts.
            val (pkg, activity) = FishAppShortCut.SHORTCUT_APPS.getValue(type)
            assertEquals(ComponentName(pkg, activity), shadowOf(context).nextStartedActivity.component)
        }
        // Position 0 ("NONE") opens nothing.
        tap(engine, shortcuts.mShortcutTRight.centre().first, shortcuts.mShortcutTRight.centre().second)
        // nextStartedActivity removes what it returns, so null here means the NONE tap started
        // nothing.
        assertNull(shadowOf(context).nextStartedActivity)

        // With activity checks on, starting an activity that has no match fails, and the engine
        // answers with a toast.
        shadowOf(context).checkActivities(true)
        tap(engine, x, y)
        assertEquals("app not installed", ShadowToast.getTextOfLatestToast())
        shadowOf(context).checkActivities(false)

        // A tap in ambient and a tap while share_loading is true both start nothing; the null
        // check below covers both.
        engine.onAmbientModeChanged(true)
        tap(engine, x, y)
        engine.onAmbientModeChanged(false)
        prefs.edit().putBoolean("share_loading", true).commit()
        tap(engine, x, y)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun faceChangeShowsApplyingThenReloadsAndTellsThePhone() {
        val phone = Node("phone", "Phone")
        PairedNodes.pair(phone)
        prefs.edit().putBoolean("toggle_button_status", true).commit()
        val engine = startEngine()
        val broadcasts = LocalBroadcastManager.getInstance(context)

        // BG_CHANGE_LOADING puts the face into its applying state.
        broadcasts.sendBroadcast(Intent(context.packageName + ".BG_CHANGE_LOADING"))
        mainLooper.idle()
        val face = redraw(engine)
        assertEquals(Color.BLACK, face.getPixel(5, 5))
        // Only "Applying..." on black, across the middle.
        val text = whiteBounds(face)
        // The white box holds the centre and is under 60 px tall. Corner labels would stretch it,
        // so only the one line of text is drawn.
        assertTrue("$text", text.contains(227, 227) && text.height() < 60)
        val (x, y) = engine.fishAppShortCut.mShortcutTLeft.centre()
        // Shortcut taps are ignored while the face is applying.
        tap(engine, x, y)
        assertNull(shadowOf(context).nextStartedActivity)

        // The next face is analog. BG_CHANGE reloads it and ends by setting share_loading to
        // false.
        prefs.edit().putBoolean("watch_type_digital", false).commit()
        broadcasts.sendBroadcast(Intent(context.packageName + ".BG_CHANGE"))
        // The default of true keeps the wait going until share_loading is actually stored as
        // false.
        idleUntil { !prefs.getBoolean("share_loading", true) }
        assertTrue(engine.analog)
        assertFalse(prefs.getBoolean("share_loading", true))
        // The phone receives exactly one message, whose bytes read done.
        assertEquals(listOf("done"), PairedNodes.messages(phone.id).map { String(it) })
    }
}
