/*
 * Runs a Wear OS canvas watch face that shows either analog hands or digital time and date text
 * over a background, which is either a still image or a frame animation. The Engine reads file
 * paths and JSON layout values from the app's shared preferences. When those are missing or
 * unreadable it falls back to bundled assets. onCreate loads everything once. onSurfaceChanged
 * scales the bitmaps to the screen and places two complication slots, and onDraw paints each frame
 * from that shared state. Local broadcasts either reload the whole face or switch on an
 * "Applying..." screen. EngineHandler keeps invalidating while the face is visible and
 * interactive.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever
import android.support.wearable.complications.rendering.ComplicationDrawable
import android.support.wearable.watchface.CanvasWatchFaceService
import android.support.wearable.watchface.WatchFaceService
import android.support.wearable.watchface.WatchFaceStyle
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import midetia.underwaterwatchface.livefishwatchfaces.shortcut.FishAppShortCut

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * A watch face service whose only shown override hands the framework a new Engine; the
 * service-level fields hold complication settings that the Engine reads through its inner-class
 * access.
 */
class FishWatchFace : CanvasWatchFaceService() {

    companion object {
        /**
         * Slot ids 0 (left) and 1 (right). The same numbers are used as SparseArray keys, as the
         * ids passed to setDefaultSystemComplicationProvider, and as the branch values in onDraw.
         */
        @JvmField
        val COMPLICATION_IDS = intArrayOf(0, 1)
    }

    /**
     * Assigned and init()-ed in initializeComplications, used by retrieveInitialComplicationsData
     * and released in onDestroy; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mProviderInfoRetriever: ProviderInfoRetriever

    /**
     * Set in initializeComplications and passed to retrieveProviderInfo so the provider lookup is
     * made for this watch face's own component.
     */
    var mWatchFaceComponentName: ComponentName? = null

    // Default system provider ids, indexed by the stored position minus one.
    val COMPLICATION_VALUES = intArrayOf(2, 16, 13, 3, 1, 9, 7, 4, 12, 5)

    var mRightComplicationId: Int = 1

    /**
     * The framework calls this to get the engine that receives surface, tap, ambient and draw
     * callbacks; each call builds a fresh Engine with its own state.
     */
    override fun onCreateEngine(): CanvasWatchFaceService.Engine {
        return Engine()
    }

    /**
     * Holds all per-surface drawing state. The load methods fill bitmaps, paths and layout
     * numbers, the scale methods size them to the surface, drawComplicationsBGView places the
     * slots, and onDraw reads the result on every frame.
     */
    inner class Engine : CanvasWatchFaceService.Engine() {
        val watchFace = this@FishWatchFace

        /**
         * Keyed by complication id; filled with two drawables in initializeComplications. Later
         * code dereferences it with !!, so it has to be built before drawComplicationsBGView,
         * onDraw or onComplicationDataUpdate run.
         */
        var mComplicationDrawableSparseArray: SparseArray<ComplicationDrawable>? = null
        /**
         * Latest ComplicationData per slot, written by onComplicationDataUpdate and read by tap
         * handling; a slot with no update yet returns null from get.
         */
        var mActiveComplicationDataSparseArray: SparseArray<ComplicationData>? = null

        /**
         * Surface size taken from onSurfaceChanged; it is 0 during onCreate, so anything sized in
         * onCreate is sized again once the surface arrives.
         */
        var width: Int = 0
        var height: Int = 0
        /**
         * Built while the Engine is constructed, so EngineHandler binds to the looper of the
         * constructing thread through Looper.myLooper().
         */
        val mUpdateTimeHandler = EngineHandler(this)

        lateinit var sharedPreferences: SharedPreferences
        /**
         * One editor shared by the engine, used only to flip the "share_loading" flag with
         * apply().
         */
        lateinit var editor: SharedPreferences.Editor
        /**
         * Pivot for hand rotation, set to half the surface size by the scale methods before the
         * first analog draw.
         */
        var mCenterX: Float = 0.0f
        var mCenterY: Float = 0.0f
        lateinit var mBackgroundBitmap: Bitmap
        lateinit var mHourBitmap: Bitmap
        lateinit var mMinuteBitmap: Bitmap
        lateinit var mSecondBitmap: Bitmap
        lateinit var mOverlayBitmap: Bitmap
        /**
         * Unscaled plate image for the complications. The analog branch keeps it unscaled and
         * writes the scaled copy to mComplicationPlateBitmap, while the digital branch overwrites
         * this field with its scaled copy.
         */
        var mComplicationBitmap: Bitmap? = null
        // The analog plate as scaled to the surface; mComplicationBitmap keeps its unscaled source.
        var mComplicationPlateBitmap: Bitmap? = null

        /**
         * Optional decorative layer drawn centred under the hands; null when the chosen face has
         * none, and onDraw then skips it.
         */
        var mOverlayAnalogBitmap: Bitmap? = null

        lateinit var mBackgroundPaint: Paint
        lateinit var mHourPaint: Paint
        lateinit var mMinutePaint: Paint
        lateinit var mSecondPaint: Paint
        lateinit var mApplyPaint: Paint
        lateinit var mTimeTextPaint: Paint
        lateinit var mDateTextPaint: Paint

        var path: String? = null
        var hourPath: String? = null
        var minutePath: String? = null
        var secondPath: String? = null
        /**
         * Hand pivot offsets measured in source-bitmap pixels from each hand's bottom edge;
         * scaleAnalogData converts them into hourOffSet, minuteOffSet and secondOffSet for the
         * scaled bitmaps.
         */
        var offSetHourHeight = 24
        var offSetMinuteHeight = 24
        var offSetSecondHeight = 64
        /**
         * Pivot offsets in scaled pixels; onDraw places each hand so that this many pixels above
         * its bottom edge sit on the screen centre.
         */
        var hourOffSet = 0
        var minuteOffSet = 0
        var secondOffSet = 0

        /**
         * Colour string passed to Color.parseColor for complication text, title, icon and ranged
         * value in active mode; a string that parseColor rejects throws IllegalArgumentException.
         */
        var complicationColor = "#FFFFFF"
        var mWatchHandColor: Int = 0
        var mWatchTextColor: Int = 0
        /**
         * Mirrors the latest onAmbientModeChanged value and gates the timer, the second hand,
         * complications and shortcuts.
         */
        var mAmbient: Boolean = false
        var mLowBitAmbient: Boolean = false
        var mBurnInProtection: Boolean = false
        var mMuteMode: Boolean = false
        lateinit var mCalendar: Calendar
        /**
         * Guards that pair each receiver registration with exactly one unregister, so a repeated
         * onCreate or visibility change does not register a receiver twice.
         */
        var mRegisteredAnimationReceiver: Boolean = false
        var mRegisteredTimeZoneReceiver = false

        lateinit var fishAppShortCut: FishAppShortCut

        /**
         * Stays null for a still face; the ambient and animation calls reach it only through ?. or
         * after animationBg has assigned it.
         */
        var animationDrawable: FishAnimationDrawable? = null
        /**
         * Off-screen view tree holding the ImageView whose background is the animation; it is
         * never attached to a window, and onDraw measures, lays out and draws it by hand.
         */
        lateinit var layout: LinearLayout

        /**
         * Ratio of surface width to background width, computed in the scale methods and passed to
         * the shortcut helper with the window insets.
         */
        var scale = 0f
        /**
         * True when the "watch_type_digital" preference is false; it picks the analog or the
         * digital path in every load, scale, draw and mode-change method.
         */
        var analog = false
        var currentTime = "12:00"
        var currentDate = "Friday, 25 March"
        var color = "#FFFFFF"
        /**
         * Text size in a 1024-wide design space. scaleDigitalData overwrites it with the scaled
         * value, so the next call starts from that result: 125 on a 454-pixel screen becomes
         * 125*454/1024 = 55.
         */
        var fontSize = 125
        /**
         * Text positions in the same 1024 design space, read from "x1", "y1", "x2" and "y2" and
         * turned into pixels in drawComplicationsBGView.
         */
        var timeXPos = 0
        var timeYPos = 0
        var dateXPos = 0
        var dateYPos = 0
        lateinit var timeRect: Rect
        lateinit var dateRect: Rect
        /**
         * Text heights in 1024 design units; with timeTextSize 100 on a 454-pixel-high screen the
         * time paint gets 100*454/1024 = 44 pixels.
         */
        var timeTextSize = 0
        var dateTextSize = 0
        var textColor = "#FFFFFF"
        var fontTimePath: String? = null
        var fontDateBatteryShortcutPath: String? = null
        var complicationPath: String? = null
        var overlayAnalogPath: String? = null
        /**
         * Null until a load method sets it, so the pass in initializeComplications during onCreate
         * applies a null typeface; drawComplicationsBGView applies the loaded one later.
         */
        var complicationFontTypeFace: Typeface? = null
        var isAnimated = true

        /**
         * Outer plate rectangles; the complication drawables get slightly inset copies, and onDraw
         * draws the plate bitmap at these rectangles' corners.
         */
        lateinit var rectLeft: Rect
        lateinit var rectRight: Rect
        lateinit var shortcutPaint: Paint

        /**
         * Paints owned by the DynamicLayouts used in digital mode. They are separate from
         * mTimeTextPaint and mDateTextPaint, which only get colours and typefaces in the shown
         * code.
         */
        lateinit var timePaint: TextPaint
        lateinit var datePaint: TextPaint

        lateinit var timeDynamicLayout: DynamicLayout
        lateinit var dateDynamicLayout: DynamicLayout

        var mAnimationReceiver = MessageReceiver()
        var mLoadingReceiver = LoaderMessageReceiver()

        // Resets the calendar's time zone when the system time zone changes.
        val mTimeZoneReceiver = FishWatchFaceEngineTimeZoneReceiver(this)

        /**
         * Order matters here: paints are built before setTimeAndDate measures with them, the
         * complication drawables exist before providers are set, and the face data loads last so
         * that it can set typefaces on paints that already exist.
         */
        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)

            setWatchFaceStyle(
                WatchFaceStyle.Builder(
                    this@FishWatchFace
                )
                    .setAcceptsTapEvents(true)
                    .build()
            )

            mCalendar = Calendar.getInstance()
            // Registers the reload receiver and the loading receiver together under one flag, and
            // onDestroy unregisters both under the same flag.
            if (!mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = true
                // Action strings are prefixed with the package name, so only local broadcasts sent
                // with that exact action reach these receivers.
                var filter = IntentFilter(packageName + ".BG_CHANGE")
                LocalBroadcastManager.getInstance(this@FishWatchFace)
                    .registerReceiver(mAnimationReceiver, filter)

                filter = IntentFilter(packageName + ".BG_CHANGE_LOADING")
                LocalBroadcastManager.getInstance(this@FishWatchFace)
                    .registerReceiver(mLoadingReceiver, filter)
            }

            fishAppShortCut = FishAppShortCut(this@FishWatchFace)

            // The preferences file is named after the app_name string resource, so every reader of
            // these keys has to open the file under that same name.
            sharedPreferences =
                this@FishWatchFace.getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()

            // Full-screen shortcut overlay, drawn at its natural size until onSurfaceChanged
            // rescales it to the surface width.
            mOverlayBitmap = BitmapFactory.decodeResource(
                this@FishWatchFace.resources, R.drawable.shortcut_overlay
            )

            mComplicationBitmap = BitmapFactory.decodeResource(
                this@FishWatchFace.resources, R.drawable.complication_bg
            )

            mBackgroundPaint = Paint().apply {
                color = Color.BLACK
            }

            mWatchHandColor = Color.WHITE
            mHourPaint = Paint().apply {
                color = mWatchHandColor
                strokeWidth = 5.00f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap = true
            }

            mMinutePaint = Paint().apply {
                color = mWatchHandColor
                strokeWidth = 3.00f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap = true
            }

            mSecondPaint = Paint().apply {
                color = Color.WHITE
                strokeWidth = 2.00f
                isAntiAlias = true
                strokeCap = Paint.Cap.ROUND
                isFilterBitmap = true
            }

            // Used only for the centred "Applying..." text that onDraw shows while "share_loading"
            // is set.
            mApplyPaint = Paint().apply {
                color = Color.WHITE
                typeface = Typeface.createFromAsset(applicationContext.assets, "shortcut_font.ttf")
                textAlign = Paint.Align.CENTER
                textSize = 40.00f
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            mWatchTextColor = Color.WHITE
            mTimeTextPaint = Paint().apply {
                color = mWatchTextColor
                textAlign = Paint.Align.CENTER
                textSize = 110.00f
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            mDateTextPaint = Paint().apply {
                color = mWatchTextColor
                textAlign = Paint.Align.CENTER
                textSize = 20.00f
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            shortcutPaint = Paint().apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                typeface = Typeface.createFromAsset(applicationContext.assets, "shortcut_font.ttf")
                textSize = 18.00f
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            // Left-aligned because DynamicLayout places text from its left edge, and onDraw
            // centres the whole layout by translating the canvas.
            timePaint = TextPaint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                textAlign = Paint.Align.LEFT
                isAntiAlias = true
            }

            datePaint = TextPaint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                textAlign = Paint.Align.LEFT
                isAntiAlias = true
            }
            // Builds the first timeDynamicLayout and dateDynamicLayout, so onAmbientModeChanged
            // can read their paints before drawComplicationsBGView ever runs.
            setTimeAndDate()

            initializeComplications()


            // With no stored value these defaults give both slots a provider here.
            // drawComplicationsBGView and onDraw read the same keys with default 0, which gives
            // the slots empty bounds and no plate.
            val l_position = sharedPreferences.getInt("l_position", 1)
            val r_position = sharedPreferences.getInt("r_position", 2)

            // A stored position n selects COMPLICATION_VALUES[n - 1], so position 1 maps to index
            // 0. Positions run from 1 to the array's ten entries, and 0 or below leaves the slot's
            // default provider untouched.
            if (l_position > 0){
                setDefaultSystemComplicationProvider(
                    0,
                    COMPLICATION_VALUES[l_position - 1],
                )
            }

            if (r_position > 0){
                setDefaultSystemComplicationProvider(
                    1,
                    COMPLICATION_VALUES[r_position - 1],
                )
            }

            // Activates both complication slots.
            setActiveComplications(*FishWatchFace.COMPLICATION_IDS)

            // Provider info is fetched only when at least one slot is switched on.
            if ( l_position > 0 || r_position > 0){
                retrieveInitialComplicationsData()
            }

            // Clears a loading flag that an earlier BG_CHANGE_LOADING broadcast may have left set,
            // which would otherwise keep onDraw on the "Applying..." screen.
            editor.putBoolean("share_loading", false).apply()
            analog = sharedPreferences.getBoolean("watch_type_digital", true).not()
            isAnimated = sharedPreferences.getBoolean("watch_type_animated", true)

            // animationBg returns either the first frame's file path or the "assets" marker, and
            // the Anim loaders branch on that value.
            if (isAnimated) {
                val path: String = animationBg()
                if (analog) analogWatchFaceDataAnim(path) else digitalWatchFaceDataAnim(path)
            } else {
                if (analog) analogWatchFaceData() else digitalWatchFaceData()
            }

            // Resets the shortcut typeface and colour after the loaders, which in the digital
            // branches may have replaced them with the time font.
            val typeface = Typeface.createFromAsset(applicationContext.assets, "shortcut_font.ttf")
            shortcutPaint.typeface = typeface
            shortcutPaint.color = Color.parseColor("#FFFFFF")
        }

        /**
         * Loads a still analog face. It reads hand offsets from the JSON file whose path is stored
         * under "w_data.json", falls back to 80/107/69 when the file or JSON fails, and uses the
         * bundled animated analog assets when any of the four image paths is missing.
         */
        fun analogWatchFaceData() {
            // A one-second redraw period is enough for a still face with a ticking second hand;
            // animationBg sets it to 1 ms instead.
            INTERACTIVE_UPDATE_RATE_MS = 1000L

            val dataPath: String? = sharedPreferences.getString("w_data.json", null)
            if (dataPath != null) {
                // The whole file is read in one read call into a buffer sized by available(), then
                // decoded as UTF-8.
                val json: String? = try {
                    val stream: InputStream = FileInputStream(dataPath)
                    val size: Int = stream.available()
                    val buffer = ByteArray(size)
                    stream.read(buffer)
                    stream.close()

                    String(buffer, Charsets.UTF_8)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    offSetHourHeight = 80
                    offSetMinuteHeight = 107
                    offSetSecondHeight = 69
                    null
                }

                if (json != null) {
                    try {
                        val keys = JSONObject(json)
                        // Each value goes through toString().toInt(), so both a JSON number and a
                        // numeric string such as "80" are accepted.
                        offSetHourHeight = keys.get("hour").toString().toInt()
                        offSetMinuteHeight = keys.get("minute").toString().toInt()
                        offSetSecondHeight = keys.get("second").toString().toInt()
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        offSetHourHeight = 80
                        offSetMinuteHeight = 107
                        offSetSecondHeight = 69
                    }
                }

                // These paths are only refreshed when the data file exists; otherwise the fields
                // keep their earlier values, which are null on a first run and lead to the asset
                // fallback below.
                path = sharedPreferences.getString("bg.webp", null)
                hourPath = sharedPreferences.getString("hour.png", null)
                minutePath = sharedPreferences.getString("minute.png", null)
                secondPath = sharedPreferences.getString("second.png", null)
            }

            // All four images must have stored paths; one missing path sends the whole face to the
            // bundled analog set, so custom and bundled parts are never mixed.
            if (path != null && hourPath != null && minutePath != null && secondPath != null) {
                mBackgroundBitmap = BitmapFactory.decodeFile(path)

                mHourBitmap = BitmapFactory.decodeFile(hourPath)
                mMinuteBitmap = BitmapFactory.decodeFile(minutePath)
                mSecondBitmap = BitmapFactory.decodeFile(secondPath)
                // The plate is re-decoded from resources, replacing any custom plate a previous
                // animated load may have set.
                mComplicationBitmap = BitmapFactory.decodeResource(
                    this@FishWatchFace.resources, R.drawable.complication_bg
                )
            } else {
                assetAnalogAnimationData()
            }
        }

        /**
         * Loads a still digital face. Text sizes and colour come from the JSON under
         * "w_padding.json", fonts come from the path under "date_time.ttf", and without those
         * paths the bundled w_padding.json and date_time.ttf assets are used.
         */
        fun digitalWatchFaceData() {
            INTERACTIVE_UPDATE_RATE_MS = 1000L

            val dataPath: String? = sharedPreferences.getString("w_padding.json", null)
            if (dataPath != null) {
                val json: String? = try {
                    val stream: InputStream = FileInputStream(dataPath)
                    val size: Int = stream.available()
                    val buffer = ByteArray(size)
                    stream.read(buffer)
                    stream.close()

                    String(buffer, Charsets.UTF_8)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    // An unreadable file sets both sizes to 0, which makes drawComplicationsBGView
                    // give the time and date paints a zero text size.
                    timeTextSize = 0
                    dateTextSize = 0
                    textColor = "#FFFFFF"
                    complicationColor = "#FFFFFF"
                    null
                }

                if (json != null) {
                    try {
                        val dataObject = JSONObject(json)
                        timeTextSize = dataObject["time"].toString().toInt()
                        dateTextSize = dataObject["date"].toString().toInt()
                        textColor = dataObject["color"].toString()
                        complicationColor = dataObject["color"].toString()
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        timeTextSize = 0
                        dateTextSize = 0
                        textColor = "#FFFFFF"
                        complicationColor = "#FFFFFF"
                    }
                }

                // Time and date share one stored font file, so both fields are either null or set
                // together.
                fontTimePath = sharedPreferences.getString("date_time.ttf", null)
                fontDateBatteryShortcutPath = sharedPreferences.getString("date_time.ttf", null)
            }

            // Custom branch: builds typefaces from the stored font file for time, date and
            // complications, and keeps the packaged background resource.
            if (fontTimePath != null && fontDateBatteryShortcutPath != null) {
                mBackgroundBitmap = BitmapFactory.decodeResource(
                    this@FishWatchFace.resources, R.drawable.watchface_service_bg
                )

                mTimeTextPaint.typeface = Typeface.createFromFile(fontTimePath)
                mDateTextPaint.typeface = Typeface.createFromFile(fontDateBatteryShortcutPath)
                complicationFontTypeFace = Typeface.createFromFile(fontTimePath)

                mWatchTextColor = Color.parseColor(color)
                mTimeTextPaint.color = Color.parseColor(color)
                mDateTextPaint.color = Color.parseColor(color)
            } else {
                // Bundled branch: the same JSON keys are read from the asset copy of
                // w_padding.json, with the same zero and white fallbacks.
                val jsonString: String? = try {
                    val stream: InputStream = this@FishWatchFace.assets.open("w_padding.json")
                    val size: Int = stream.available()
                    val buffer = ByteArray(size)
                    stream.read(buffer)
                    stream.close()

                    String(buffer, Charsets.UTF_8)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    timeTextSize = 0
                    dateTextSize = 0
                    textColor = "#FFFFFF"
                    complicationColor = "#FFFFFF"
                    null
                }

                if (jsonString != null) {
                    try {
                        val dataObject = JSONObject(jsonString)
                        timeTextSize = dataObject["time"].toString().toInt()
                        dateTextSize = dataObject["date"].toString().toInt()
                        textColor = dataObject["color"].toString()
                        complicationColor = dataObject["color"].toString()
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        timeTextSize = 0
                        dateTextSize = 0
                        textColor = "#FFFFFF"
                        complicationColor = "#FFFFFF"
                    }
                }

                mBackgroundBitmap = BitmapFactory.decodeResource(
                    this@FishWatchFace.resources, R.drawable.watchface_service_bg
                )

                // One asset typeface is shared by time, date, shortcuts and complications, and all
                // their colours are reset to white.
                val typeface = Typeface.createFromAsset(applicationContext.assets, "date_time.ttf")
                mTimeTextPaint.typeface = typeface
                mDateTextPaint.typeface = typeface
                shortcutPaint.typeface = typeface
                complicationFontTypeFace = typeface

                mWatchTextColor = Color.parseColor("#FFFFFF")
                mTimeTextPaint.color = Color.parseColor("#FFFFFF")
                shortcutPaint.color = Color.parseColor("#FFFFFF")
                mDateTextPaint.color = Color.parseColor("#FFFFFF")
            }
        }

        /**
         * Bundled analog face. Offsets and complication colour come from animA/w_data.json,
         * falling back to 24/24/64 and white, and the hands, plate, optional overlay and
         * complication font come from the animA asset folder.
         */
        fun assetAnalogAnimationData() {
            val json: String? = try {
                val stream: InputStream = this@FishWatchFace.assets.open("animA/w_data.json")
                val size: Int = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                String(buffer, Charsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                offSetHourHeight = 24
                offSetMinuteHeight = 24
                offSetSecondHeight = 64
                complicationColor = "#FFFFFF"
                null
            }

            if (json != null) {
                try {
                    val keys = JSONObject(json)
                    offSetHourHeight = keys["hour"].toString().toInt()
                    offSetMinuteHeight = keys["minute"].toString().toInt()
                    offSetSecondHeight = keys["second"].toString().toInt()
                    // The colour key is read here too, unlike the still analog loader, which
                    // leaves complicationColor unchanged.
                    complicationColor = keys["color"].toString()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    offSetHourHeight = 24
                    offSetMinuteHeight = 24
                    offSetSecondHeight = 64
                    complicationColor = "#FFFFFF"
                }
            }

            // The first animation frame doubles as the still background, which the ambient
            // branches of onDraw and the scale methods use.
            mBackgroundBitmap =
                this@FishWatchFace.assets.open("animA/w_animation/Comp 1_000.webp").use { BitmapFactory.decodeStream(it) }
            mHourBitmap = this@FishWatchFace.assets.open("animA/hour.webp").use { BitmapFactory.decodeStream(it) }
            mMinuteBitmap = this@FishWatchFace.assets.open("animA/minute.webp").use { BitmapFactory.decodeStream(it) }
            mSecondBitmap = this@FishWatchFace.assets.open("animA/second.webp").use { BitmapFactory.decodeStream(it) }
            mComplicationBitmap = this@FishWatchFace.assets.open("animA/complication.webp").use { BitmapFactory.decodeStream(it) }

            // The overlay asset is optional: any exception while opening or decoding it leaves the
            // layer null, and onDraw then skips it.
            try {
                mOverlayAnalogBitmap =
                    this@FishWatchFace.assets.open("animA/overlay.webp").use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                mOverlayAnalogBitmap = null
            }


            complicationFontTypeFace =
                Typeface.createFromAsset(this@FishWatchFace.assets, "animA/com_font.ttf")
        }

        /**
         * Bundled digital face. Sizes, positions and colour come from anim/w_data.json with zero
         * and white fallbacks, the first frame of anim/w_animation becomes the background, and
         * anim/com_font.ttf is used for text and complications.
         */
        fun assetDigitalAnimationData() {
            val json: String? = try {
                val stream: InputStream = this@FishWatchFace.assets.open("anim/w_data.json")
                val size: Int = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()

                String(buffer, Charsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                timeTextSize = 0
                dateTextSize = 0
                timeXPos = 0
                timeYPos = 0
                dateXPos = 0
                dateYPos = 0
                textColor = "#FFFFFF"
                complicationColor = "#FFFFFF"
                null
            }

            if (json != null) {
                try {
                    val dataObject = JSONObject(json)
                    timeTextSize = dataObject["time"].toString().toInt()
                    dateTextSize = dataObject["date"].toString().toInt()
                    // "x1"/"y1" place the time and "x2"/"y2" place the date, as top-left corners
                    // in the 1024 design space.
                    timeXPos = dataObject["x1"].toString().toInt()
                    timeYPos = dataObject["y1"].toString().toInt()
                    dateXPos = dataObject["x2"].toString().toInt()
                    dateYPos = dataObject["y2"].toString().toInt()
                    textColor = dataObject["color"].toString()
                    complicationColor = dataObject["color"].toString()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    timeTextSize = 0
                    dateTextSize = 0
                    timeXPos = 0
                    timeYPos = 0
                    dateXPos = 0
                    dateYPos = 0
                    textColor = "#FFFFFF"
                    complicationColor = "#FFFFFF"
                }
            }

            mBackgroundBitmap =
                this@FishWatchFace.assets.open("anim/w_animation/Comp 9_000.webp").use { BitmapFactory.decodeStream(it) }
            val typeface = Typeface.createFromAsset(applicationContext.assets, "anim/com_font.ttf")
            mTimeTextPaint.typeface = typeface
            mDateTextPaint.typeface = typeface
            // Shortcut labels keep their own font, while time, date and complications share the
            // animation font.
            shortcutPaint.typeface = Typeface.createFromAsset(applicationContext.assets, "shortcut_font.ttf")
            complicationFontTypeFace = typeface

            mWatchTextColor = Color.parseColor("#FFFFFF")
            mTimeTextPaint.color = Color.parseColor("#FFFFFF")
            shortcutPaint.color = Color.parseColor("#FFFFFF")
            mDateTextPaint.color = Color.parseColor("#FFFFFF")
        }

        // Builds the animated background and returns the first frame's path, or "assets" for the bundled animation.
        fun animationBg(): String {
            // With a 1 ms period the EngineHandler delay works out to 1 - t % 1 = 1, so an
            // interactive animated face is invalidated roughly every millisecond.
            INTERACTIVE_UPDATE_RATE_MS = 1

            // The stored value is a directory of frame files, listed and indexed below.
            val path: String? = sharedPreferences.getString("w_animation.zip", null)

            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // A fresh layout and drawable are built on each call, replacing whatever an earlier
            // BG_CHANGE broadcast left behind.
            layout =
                LinearLayout(this@FishWatchFace)
            layout.layoutParams = layoutParams

            val imageView = ImageView(this@FishWatchFace)
            imageView.layoutParams = layoutParams
            layout.addView(imageView)

            animationDrawable = FishAnimationDrawable(this@FishWatchFace)

            return if (path != null) {
                val file = File(path)
                // Names are sorted lexicographically, so zero-padded names such as "..._000" come
                // first; array[0] is the first frame and also becomes the still background path
                // that is returned.
                val array: Array<String> = file.list()
                Arrays.sort(array)
                val fileName = array[0]
                val pathF: String = ("$path/$fileName")
                try {
                    // Every frame slot gets a drawable of this same first image, one per file in
                    // the folder, with the file count passed alongside; the folder path is handed
                    // to the drawable afterwards.
                    val bitmap: Bitmap = BitmapFactory.decodeFile(pathF)
                    for (k in array.indices) {
                        animationDrawable!!.addFrame(
                            BitmapDrawable(this@FishWatchFace.resources, bitmap),
                            array.size
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                imageView.setBackgroundDrawable(animationDrawable)
                val pathFolder: String = file.absolutePath
                animationDrawable!!.setFolderPath(pathFolder)
                // width and height are still 0 when this runs from onCreate; onSurfaceChanged
                // assigns the real size to the drawable later.
                animationDrawable!!.reqWidth = this@Engine.width
                animationDrawable!!.reqHeight = this@Engine.height
                // The image view is never attached to a window, so its own post would never run.
                Handler(Looper.getMainLooper()).post(FishWatchFaceStartAnimation(this@Engine))
                pathF

            } else {
                // Bundled frames are listed from the asset folder with the same lexicographic
                // sort, and the folder path is set to the "assets" marker instead of a real
                // directory.
                val array: Array<String> = this@FishWatchFace.assets.list("anim/w_animation")!!
                Arrays.sort(array)
                try {
                    val bitmap: Bitmap = this@FishWatchFace.assets.open("anim/w_animation/Comp 9_000.webp").use { BitmapFactory.decodeStream(it) }
                    for (k in array.indices) {
                        animationDrawable!!.addFrame(
                            BitmapDrawable(this@FishWatchFace.resources, bitmap),
                            array.size
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                imageView.setBackgroundDrawable(animationDrawable)
                animationDrawable!!.setFolderPath("assets")
                animationDrawable!!.reqWidth = this@Engine.width
                animationDrawable!!.reqHeight = this@Engine.height
                Handler(Looper.getMainLooper()).post(FishWatchFaceStartAnimation(this@Engine))
                "assets"
            }
        }

        /**
         * Loads an animated digital face. The "assets" marker goes straight to the bundled set;
         * otherwise sizes and positions come from the stored JSON, the font path is stored under
         * "com_font.ttf", and the first frame path becomes the background.
         */
        fun digitalWatchFaceDataAnim(path: String) {
            if (path == "assets") assetDigitalAnimationData() else {
                val dataPath: String? = sharedPreferences.getString("w_data.json", null)
                if (dataPath != null) {
                    val json: String? = try {
                        val stream: InputStream = FileInputStream(dataPath)
                        val size: Int = stream.available()
                        val buffer = ByteArray(size)
                        stream.read(buffer)
                        stream.close()
                        String(buffer, Charsets.UTF_8)
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        timeTextSize = 0
                        dateTextSize = 0
                        timeXPos = 0
                        timeYPos = 0
                        dateXPos = 0
                        dateYPos = 0
                        textColor = "#FFFFFF"
                        complicationColor = "#FFFFFF"
                        null
                    }
                    if (json != null) {
                        try {
                            val dataObject = JSONObject(json)
                            timeTextSize = dataObject["time"].toString().toInt()
                            dateTextSize = dataObject["date"].toString().toInt()
                            timeXPos = dataObject["x1"].toString().toInt()
                            timeYPos = dataObject["y1"].toString().toInt()
                            dateXPos = dataObject["x2"].toString().toInt()
                            dateYPos = dataObject["y2"].toString().toInt()
                            textColor = dataObject["color"].toString()
                            complicationColor = dataObject["color"].toString()
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                            timeTextSize = 0
                            dateTextSize = 0
                            timeXPos = 0
                            timeYPos = 0
                            dateXPos = 0
                            dateYPos = 0
                            textColor = "#FFFFFF"
                            complicationColor = "#FFFFFF"
                        }
                    }

                    // Stores the first frame path as the background path, since the animated face
                    // has no separate still image.
                    this.path = path
                    fontTimePath = sharedPreferences.getString("com_font.ttf", null)
                    fontDateBatteryShortcutPath = sharedPreferences.getString("com_font.ttf", null)
                }

                // Needs the frame path and both font paths; missing fonts send the face to the
                // bundled digital animation.
                if (this.path != null && fontTimePath != null && fontDateBatteryShortcutPath != null) {
                    mBackgroundBitmap = BitmapFactory.decodeFile(this.path)
                    mComplicationBitmap = BitmapFactory.decodeResource(
                        this@FishWatchFace.resources,
                        R.drawable.complication_bg
                    )
                    mTimeTextPaint.typeface = Typeface.createFromFile(fontTimePath)
                    mDateTextPaint.typeface = Typeface.createFromFile(fontDateBatteryShortcutPath)
                    complicationFontTypeFace = Typeface.createFromFile(fontTimePath)

                    mWatchTextColor = Color.parseColor(color)
                    mTimeTextPaint.color = Color.parseColor(color)
                    mDateTextPaint.color = Color.parseColor(color)

                } else {
                    assetDigitalAnimationData()
                }
            }
        }

        /**
         * Loads an animated analog face. The "assets" marker or any missing required path falls
         * back to the bundled analog set; otherwise hands, plate, font and background come from
         * stored paths, and the overlay is optional.
         */
        fun analogWatchFaceDataAnim(path: String) {
            if (path == "assets") assetAnalogAnimationData() else {
                val dataPath: String? = sharedPreferences.getString("w_data.json", null)
                val fontPath: String?
                if (dataPath != null) {
                    val json: String? = try {
                        val stream: InputStream = FileInputStream(dataPath)
                        val size: Int = stream.available()
                        val buffer = ByteArray(size)
                        stream.read(buffer)
                        stream.close()
                        String(buffer, Charsets.UTF_8)
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        offSetHourHeight = 24
                        offSetMinuteHeight = 24
                        offSetSecondHeight = 64
                        complicationColor = "#FFFFFF"
                        null
                    }

                    if (json != null) {
                        try {
                            val keys = JSONObject(json)
                            offSetHourHeight = keys["hour"].toString().toInt()
                            offSetMinuteHeight = keys["minute"].toString().toInt()
                            offSetSecondHeight = keys["second"].toString().toInt()
                            complicationColor = keys["color"] as String
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                            offSetHourHeight = 24
                            offSetMinuteHeight = 24
                            offSetSecondHeight = 64
                            complicationColor = "#FFFFFF"
                        }
                    }

                    this.path = path
                    hourPath = sharedPreferences.getString("hour.webp", null)
                    minutePath = sharedPreferences.getString("minute.webp", null)
                    secondPath = sharedPreferences.getString("second.webp", null)
                    complicationPath = sharedPreferences.getString("complication.webp", null)
                    overlayAnalogPath = sharedPreferences.getString("overlay.webp", null)
                    // fontPath is read only when the data file exists. The else branch leaves it
                    // null, so a missing data file always reaches the asset fallback.
                    fontPath = sharedPreferences.getString("com_font.ttf", null)
                } else {
                    fontPath = null
                }


                // Six paths are required here (background, three hands, plate and font); the
                // overlay path alone may be absent.
                if (this.path != null && hourPath != null && minutePath != null && secondPath != null && complicationPath != null && fontPath != null) {
                    mBackgroundBitmap = BitmapFactory.decodeFile(this.path)
                    mHourBitmap = BitmapFactory.decodeFile(hourPath)
                    mMinuteBitmap = BitmapFactory.decodeFile(minutePath)
                    mSecondBitmap = BitmapFactory.decodeFile(secondPath)
                    mComplicationBitmap = BitmapFactory.decodeFile(complicationPath)
                    complicationFontTypeFace = Typeface.createFromFile(fontPath)


                    if (overlayAnalogPath != null) {
                        mOverlayAnalogBitmap = BitmapFactory.decodeFile(overlayAnalogPath)
                    } else {
                        mOverlayAnalogBitmap = null
                    }
                } else {
                    assetAnalogAnimationData()
                }
            }
        }

        /**
         * Places both complication slots and styles their drawables. Analog puts two plates side
         * by side near the bottom; digital puts one plate on each side of the time text. Disabled
         * slots get zero-sized bounds, and the method depends on width and height, so it runs
         * after onSurfaceChanged and after each reload.
         */
        fun drawComplicationsBGView() {
            if (analog) {
                // Plate size in the 1024 design space: a 200x140 source on a 454-pixel screen
                // gives 454*200/1024 = 88 wide and 454*140/1024 = 62 high, using integer division.
                val complicationWidth = width * mComplicationBitmap!!.width / 1024
                val complicationHeight = height * mComplicationBitmap!!.height / 1024

                mComplicationPlateBitmap = Bitmap.createScaledBitmap(
                    mComplicationBitmap!!,
                    complicationWidth,
                    complicationHeight,
                    true
                )

                // The left plate ends 10 pixels left of centre. Its top subtracts both the plate's
                // height and its width from the bottom edge, so with 88x62 on 454 the top is 454 -
                // 62 - 88 = 304 and the left is 227 - 88 - 10 = 129.
                val left = (width / 2f) - (complicationWidth) - 10
                val top = height.toFloat() - complicationHeight - complicationWidth

                rectLeft = Rect(
                    left.toInt(),
                    top.toInt(),
                    (left + complicationWidth).toInt(),
                    (top + complicationHeight).toInt(),
                )
                // The drawable sits inside the plate, 10 pixels in on the sides and bottom and 15
                // at the top.
                val rectInner = Rect(
                    left.toInt() + 10,
                    top.toInt() + 15,
                    (left + complicationWidth).toInt() - 10,
                    (top + complicationHeight).toInt() - 10
                )

                // Here a missing key means disabled. Rect(0,0,0,0) hides the drawable, and
                // getTappedComplicationId ignores zero-width bounds.
                val l_position = sharedPreferences.getInt("l_position", 0)
                val leftComplicationDrawable = mComplicationDrawableSparseArray?.get(0)
                if (l_position > 0){
                    leftComplicationDrawable!!.bounds = rectInner
                }else{
                    leftComplicationDrawable!!.bounds = Rect(0,0,0,0)
                }


                // The right plate starts 10 pixels right of centre, mirroring the left one's
                // 10-pixel gap.
                val left2 = (width / 2f) + 10
                rectRight = Rect(
                    left2.toInt(),
                    top.toInt(),
                    (left2 + complicationWidth).toInt(),
                    (top + complicationHeight).toInt()
                )

                val rectInner2 = Rect(
                    left2.toInt() + 10,
                    top.toInt() + 15,
                    (left2 + complicationWidth).toInt() - 10,
                    (top + complicationHeight).toInt() - 10
                )

                val r_position = sharedPreferences.getInt("r_position", 0)
                val rightComplicationDrawable = mComplicationDrawableSparseArray?.get(1)


                if (r_position > 0){
                    rightComplicationDrawable!!.bounds = rectInner2
                }else{
                    rightComplicationDrawable!!.bounds = Rect(0,0,0,0)
                }
            } else {
                timePaint.setColor(Color.parseColor(textColor))
                // Text size is the 1024-space size scaled by surface height.
                timePaint.setTextSize((height * timeTextSize / 1024).toFloat())
                if (fontTimePath != null) {
                    timePaint.setTypeface(Typeface.createFromFile(fontTimePath))
                } else {
                    if (isAnimated) timePaint.setTypeface(
                        Typeface.createFromAsset(
                            this@FishWatchFace.assets,
                            "anim/com_font.ttf"
                        )
                    ) else timePaint.setTypeface(
                        Typeface.createFromAsset(
                            this@FishWatchFace.assets,
                            "date_time.ttf"
                        )
                    )
                }
                // A placeholder "00:00" layout, used only to size timeRect; setTimeAndDate at the
                // end of this branch swaps in the real text.
                timeDynamicLayout = DynamicLayout(
                    "00:00",
                    timePaint,
                    timePaint.measureText("00:00").toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )
                // Converts the design-space corner to pixels, e.g. timeXPos 300 on 454 gives
                // 454*300/1024 = 133.
                val timeLeft = width * timeXPos / 1024
                val timeTop = height * timeYPos / 1024
                timeRect = Rect(
                    timeLeft,
                    timeTop,
                    timeLeft + timeDynamicLayout.width,
                    timeTop + timeDynamicLayout.height
                )

                datePaint.setColor(Color.parseColor(textColor))
                datePaint.setTextSize((height * dateTextSize / 1024).toFloat())
                if (fontTimePath != null) {
                    datePaint.setTypeface(Typeface.createFromFile(fontTimePath))
                } else {
                    if (isAnimated) datePaint.setTypeface(
                        Typeface.createFromAsset(
                            this@FishWatchFace.assets,
                            "anim/com_font.ttf"
                        )
                    ) else datePaint.setTypeface(
                        Typeface.createFromAsset(
                            this@FishWatchFace.assets,
                            "date_time.ttf"
                        )
                    )
                }
                // The placeholder text and the measured string differ in order but share their
                // characters, so the width only depends on the glyph widths.
                dateDynamicLayout = DynamicLayout(
                    "Mon 00 Dec", datePaint, datePaint.measureText("Mon Dec 00")
                        .toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false
                )
                val dateLeft = width * dateXPos / 1024
                val dateTop = height * dateYPos / 1024
                dateRect = Rect(
                    dateLeft,
                    dateTop,
                    dateLeft + dateDynamicLayout.width,
                    dateTop + dateDynamicLayout.height
                )

                // Decoding afresh on every call means the scaling below always starts from the
                // unscaled resource, even though the field itself is then replaced by the scaled
                // copy.
                mComplicationBitmap = BitmapFactory.decodeResource(
                    this@FishWatchFace.resources, R.drawable.complication_bg
                )

                val complicationWidth = width * mComplicationBitmap!!.width / 1024
                val complicationHeight = height * mComplicationBitmap!!.height / 1024

                mComplicationBitmap = Bitmap.createScaledBitmap(
                    mComplicationBitmap!!,
                    complicationWidth,
                    complicationHeight,
                    true
                )

                // Vertically centres the plate on the time text: top = timeRect.top +
                // (timeRect.height/2 - plateHeight/2), in integer arithmetic before the float
                // conversion.
                val top = timeRect.top.toFloat() + (timeRect.height()/ 2 - mComplicationBitmap!!.height / 2)

                // The left plate ends exactly at the time's left edge, and the right plate starts
                // at its right edge.
                val left = timeRect.left.toFloat() - mComplicationBitmap!!.width

                rectLeft = Rect(
                    left.toInt(),
                    top.toInt(),
                    (left + complicationWidth).toInt(),
                    (top + complicationHeight).toInt(),

                    )
                // Drawable bounds are inset 5 pixels on every side of the plate.
                val rectInner = Rect(
                    left.toInt() + 5,
                    top.toInt() + 5,
                    (left + complicationWidth).toInt() - 5,
                    (top + complicationHeight).toInt() - 5
                )

                val l_position = sharedPreferences.getInt("l_position", 0)
                val leftComplicationDrawable = mComplicationDrawableSparseArray?.get(0)
                if (l_position > 0){
                    leftComplicationDrawable!!.bounds = rectInner
                }else{
                    leftComplicationDrawable!!.bounds = Rect(0,0,0,0)
                }

                val top2 = timeRect.top.toFloat() + (timeRect.height()/ 2 - mComplicationBitmap!!.height / 2)
                val left2 = timeRect.right.toFloat()
                rectRight = Rect(
                    left2.toInt(),
                    top2.toInt(),
                    (left2 + complicationWidth).toInt(),
                    (top2 + complicationHeight).toInt()
                )
                val rectInner2 = Rect(
                    left2.toInt() + 5,
                    top2.toInt() + 5,
                    (left2 + complicationWidth).toInt() - 5,
                    (top2 + complicationHeight).toInt() - 5
                )

                val r_position = sharedPreferences.getInt("r_position", 0)
                val rightComplicationDrawable = mComplicationDrawableSparseArray?.get(1)

                if (r_position > 0){
                    rightComplicationDrawable!!.bounds = rectInner2
                }else{
                    rightComplicationDrawable!!.bounds = Rect(0,0,0,0)
                }

                // Rebuilds both layouts with the current time and date using the paints just
                // sized, so onDraw never shows the placeholders.
                setTimeAndDate()

            }


                // Applies the loaded complication typeface and colour in active mode. Ambient mode
                // always uses white text, title, icon and ranged value.
                COMPLICATION_IDS.forEach{
                    val complicationDrawable: ComplicationDrawable? = mComplicationDrawableSparseArray?.get(it)
                    complicationDrawable!!.setTextTypefaceActive(complicationFontTypeFace)
                    complicationDrawable.setTitleTypefaceActive(complicationFontTypeFace)

                    complicationDrawable.setTextTypefaceAmbient(complicationFontTypeFace)
                    complicationDrawable.setTitleTypefaceAmbient(complicationFontTypeFace)

                    complicationDrawable.setTextColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setTitleColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setIconColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(
                        complicationColor
                    ))

                    complicationDrawable.setTextColorAmbient(Color.WHITE)
                    complicationDrawable.setTitleColorAmbient(Color.WHITE)
                    complicationDrawable.setIconColorAmbient(Color.WHITE)
                    complicationDrawable.setRangedValuePrimaryColorAmbient(Color.WHITE)
                }
        }

        /**
         * Passes insets, scale and surface size to the shortcut helper; insets is force-unwrapped,
         * and scale is still 0 if this arrives before onSurfaceChanged.
         */
        override fun onApplyWindowInsets(insets: WindowInsets?) {
            super.onApplyWindowInsets(insets)
            fishAppShortCut.setWindowInsets(insets!!, scale, width, height)
        }

        /**
         * Handles single taps only: shortcuts first, then complications, each gated by its own
         * preference toggle, ambient mode and the loading flag. The face redraws after every tap
         * command.
         */
        override fun onTapCommand(tapType: Int, x: Int, y: Int) {
            when (tapType) {
                WatchFaceService.TAP_TYPE_TAP -> {
                    // Shortcut taps are ignored in ambient and while "Applying..." is shown,
                    // matching the conditions under which onDraw hides the shortcut overlay.
                    if (sharedPreferences.getBoolean("toggle_button_status", false) && mAmbient.not() && sharedPreferences.getBoolean("share_loading", false).not()) {
                        fishAppShortCut.checkTappedArea(x.toFloat(), y.toFloat())
                    }

                    if (
                        sharedPreferences.getBoolean("toggle_button_complication_status", false)
                        && mAmbient.not()
                        && sharedPreferences.getBoolean("share_loading", false).not()
                    ){
                        // Find out if user tapped on complication, if so send intent.
                        val hitComplicationId: Int = getTappedComplicationId(x, y)
                        if (hitComplicationId != -1) {
                            log("wear", "onComplicationTap()")
                            val complicationData: ComplicationData? =
                                mActiveComplicationDataSparseArray?.get(hitComplicationId)
                            if (complicationData != null) {
                                // A tap action takes priority. A cancelled PendingIntent is logged
                                // and not retried.
                                if (complicationData.tapAction != null) {
                                    try {
                                        complicationData.tapAction?.send()
                                    } catch (e: PendingIntent.CanceledException) {
                                        log(
                                            "wear", "onComplicationTap() tap action error: $e"
                                        )
                                    }
                                } else if (complicationData.type == ComplicationData.TYPE_NO_PERMISSION) {
                                    // Watch face does not have permission to receive complication data, so launch permission request.
                                    val componentName = ComponentName(
                                        applicationContext,
                                        FishWatchFace::class.java
                                    )
                                    // The helper activity asks the user to grant complication
                                    // permission for this watch face's component.
                                    val permissionRequestIntent: Intent =
                                        ComplicationHelperActivity.createPermissionRequestHelperIntent(
                                            applicationContext, componentName
                                        )

                                    // Starting an activity from a service context needs
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    try {
                                        startActivity(permissionRequestIntent)
                                    } catch (ex: ActivityNotFoundException) {
                                        toast(this@FishWatchFace, "Complication not found")
                                    }
                                }
                            } else {
                                log(
                                    "wear", "No PendingIntent for complication $hitComplicationId."
                                )
                            }


                        }
                    }
                }
            }

            invalidate()
        }

        /**
         * Returns the first slot, in COMPLICATION_IDS order, whose data is active at this moment,
         * is neither NOT_CONFIGURED nor EMPTY, and whose drawable bounds contain the point;
         * otherwise it returns -1.
         */
        private fun getTappedComplicationId(x: Int, y: Int): Int {

            val currentTimeMillis = System.currentTimeMillis()
            COMPLICATION_IDS.forEach { complicationId ->

                val complicationData: ComplicationData? =
                    mActiveComplicationDataSparseArray?.get(complicationId)
                if(complicationData != null){
                    if (complicationData.isActive(currentTimeMillis) && (complicationData.type != ComplicationData.TYPE_NOT_CONFIGURED) && (complicationData.type != ComplicationData.TYPE_EMPTY)){
                        val complicationDrawable =
                            mComplicationDrawableSparseArray?.get(complicationId)
                        val complicationBoundsRect = complicationDrawable?.bounds

                        when {
                            // Zero-width bounds mark a disabled slot (see
                            // drawComplicationsBGView), so such a slot can never match a tap.
                            complicationBoundsRect!!.width() > 0 -> {
                                if (complicationBoundsRect.contains(x, y)) {
                                    return complicationId
                                }
                            }
                            else -> {
                                log("wear", "Not a recognized complication id.")
                            }
                        }
                    }
                }

            }
            return -1
        }

        /**
         * Switches paint colours and the animation for the new mode, tells both complication
         * drawables about it, then restarts or stops the redraw timer through updateTimer.
         */
        override fun onAmbientModeChanged(inAmbientMode: Boolean) {
            mAmbient = inAmbientMode
            if (analog) {
                if (inAmbientMode) {
                    // Hands turn white in ambient. On return the hour and minute paints get
                    // mWatchHandColor back, and the second paint keeps white.
                    mHourPaint.color = Color.WHITE
                    mMinutePaint.color = Color.WHITE
                    mSecondPaint.color = Color.WHITE

                    if (isAnimated) animationDrawable?.stop()
                } else {
                    mHourPaint.color = mWatchHandColor
                    mMinutePaint.color = mWatchHandColor
                    if (isAnimated) animationDrawable?.start()
                }
            } else {
                if (inAmbientMode) {
                    mTimeTextPaint.color = Color.WHITE
                    mDateTextPaint.color = Color.WHITE

                    if (isAnimated) animationDrawable?.stop()

                    // A DynamicLayout's paint is the TextPaint it was built with, so this
                    // recolours timePaint and datePaint, and the new colour carries into the
                    // layouts that setTimeAndDate rebuilds.
                    timeDynamicLayout.paint.color = Color.WHITE
                    dateDynamicLayout.paint.color = Color.WHITE
                } else {
                    mTimeTextPaint.color = mWatchTextColor
                    mDateTextPaint.color = mWatchTextColor
                    if (isAnimated) animationDrawable?.start()

                    timeDynamicLayout.paint.color = Color.parseColor(textColor)
                    dateDynamicLayout.paint.color = Color.parseColor(textColor)
                }

            }

            COMPLICATION_IDS.forEach{
                val complicationDrawable: ComplicationDrawable? = mComplicationDrawableSparseArray?.get(it)
                complicationDrawable!!.setInAmbientMode(this@Engine.mAmbient)
            }
            updateTimer()
        }

        /**
         * Do-not-disturb (INTERRUPTION_FILTER_NONE) dims hand or text alpha to 100 (seconds 80)
         * out of 255; the mMuteMode comparison keeps repeated identical callbacks from redrawing.
         */
        override fun onInterruptionFilterChanged(interruptionFilter: Int) {
            val inMuteMode = interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE

            // We only need to update once when muteMode changes.
            if (analog) {
                if (mMuteMode != inMuteMode) {
                    mMuteMode = inMuteMode
                    mHourPaint.alpha = if (inMuteMode) 100 else 255
                    mMinutePaint.alpha = if (inMuteMode) 100 else 255
                    mSecondPaint.alpha = if (inMuteMode) 80 else 255
                    invalidate()
                }
            } else {
                if (mMuteMode != inMuteMode) {
                    mMuteMode = inMuteMode
                    timePaint.alpha = if (inMuteMode) 100 else 255
                    datePaint.alpha = if (inMuteMode) 100 else 255
                    shortcutPaint.alpha = if (inMuteMode) 100 else 255
                    invalidate()

                }
            }
        }

        /**
         * Stores the display's low-bit and burn-in flags for onDraw and forwards them to both
         * complication drawables.
         */
        override fun onPropertiesChanged(properties: Bundle) {
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false)
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false)

            COMPLICATION_IDS.forEach {
                val complicationDrawable: ComplicationDrawable? = mComplicationDrawableSparseArray?.get(it)

                complicationDrawable?.setLowBitAmbient(mLowBitAmbient)
                complicationDrawable?.setBurnInProtection(mBurnInProtection)

            }
        }


        /**
         * Called by the framework once a minute (also in ambient), which keeps the text current
         * when the fast timer is stopped.
         */
        override fun onTimeTick() {
            setTimeAndDate()
            invalidate()
        }

        /**
         * Formats the time as 12-hour "hh:mm" (14:05 becomes "02:05") and the date as "E dd MMM"
         * in the default locale, then rebuilds both layouts with widths equal to the measured
         * text, so neither wraps.
         */
        fun setTimeAndDate() {
            val date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("hh:mm")
            currentTime = sdf.format(date)
            val formatter = SimpleDateFormat("E dd MMM")
            currentDate = formatter.format(date)
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val battery: String = bm.getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY
            ).toString()

            timeDynamicLayout = DynamicLayout(
                currentTime,
                timePaint,
                timePaint.measureText(currentTime).toInt(),
                Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false
            )
            dateDynamicLayout = DynamicLayout(
                currentDate, datePaint, datePaint.measureText(currentDate)
                    .toInt(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false
            )
        }

        /**
         * Registers the time-zone receiver only while visible and refreshes the calendar's zone on
         * becoming visible; updateTimer then starts or stops the redraw loop.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)

            if (visible) {
                if (!mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = true
                    val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
                    this@FishWatchFace.registerReceiver(mTimeZoneReceiver, filter)
                }

                // Update time zone in case it changed while we weren't visible.
                mCalendar.timeZone = TimeZone.getDefault()
                invalidate()
            } else {
                if (mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = false
                    this@FishWatchFace.unregisterReceiver(mTimeZoneReceiver)
                }
            }

            updateTimer()
        }

        /**
         * Always clears a pending tick first, so at most one self-rescheduling message chain
         * exists; a new one starts only when visible and interactive.
         */
        fun updateTimer() {
            mUpdateTimeHandler.removeMessages(0)
            if (isVisible && !mAmbient) {
                mUpdateTimeHandler.sendEmptyMessage(0)
            }
        }

        /**
         * Records the surface size, rescales the overlay and the face bitmaps for the current
         * mode, then lays out the complications, which need the new size.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)

            this.width = width
            this.height = height

            animationDrawable?.reqWidth = width
            animationDrawable?.reqHeight = height

            // The overlay is scaled by surface width over its own width with aspect kept: a
            // 1024x1024 image on a 454 screen becomes 454x454.
            val overlayScale: Float = this@Engine.width.toFloat() / mOverlayBitmap.width.toFloat()
            mOverlayBitmap = Bitmap.createScaledBitmap(
                mOverlayBitmap,
                (mOverlayBitmap.width * overlayScale).toInt(),
                (mOverlayBitmap.height * overlayScale).toInt(),
                true
            )
            if (analog) {
                this.scaleAnalogData()
            }else {
                this.scaleDigitalData()
            }

            drawComplicationsBGView()
        }

        /**
         * Scales the background to the surface width with its aspect kept and converts fontSize
         * from design units to pixels.
         */
        fun scaleDigitalData() {
            mCenterX = width / 2.0f
            mCenterY = height / 2.0f

            scale = width.toFloat() / mBackgroundBitmap.width.toFloat()
            mBackgroundBitmap = Bitmap.createScaledBitmap(
                mBackgroundBitmap,
                (mBackgroundBitmap.width * scale).toInt(),
                (mBackgroundBitmap.height * scale).toInt(),
                true
            )

            fontSize = (width.toFloat() * fontSize / 1024).toInt()
            mTimeTextPaint.textSize = fontSize.toFloat()
        }

        /**
         * Scales the background to the surface width, the hands and overlay into the 1024 design
         * space, and converts the pivot offsets to scaled pixels.
         */
        fun scaleAnalogData() {
            mCenterX = width / 2.0f
            mCenterY = height / 2.0f

            scale = width.toFloat() / mBackgroundBitmap.width.toFloat()
            mBackgroundBitmap = Bitmap.createScaledBitmap(
                mBackgroundBitmap,
                (mBackgroundBitmap.width * scale).toInt(),
                (mBackgroundBitmap.height * scale).toInt(),
                true
            )

            // Hand size in design space, e.g. a 40x300 hour bitmap on 454 pixels becomes 17x133.
            val hourWidth = width * mHourBitmap.width / 1024
            val hourHeight = height * mHourBitmap.height / 1024

            // Converts the offset from source to scaled pixels as scaledHeight * offset /
            // sourceHeight (133*24/300 = 10); it must run before mHourBitmap is replaced, because
            // it divides by the unscaled height.
            val hourBitmapHeight = hourHeight * offSetHourHeight
            hourOffSet = hourBitmapHeight / mHourBitmap.height
            mHourBitmap =
                Bitmap.createScaledBitmap(mHourBitmap, hourWidth, hourHeight, true)

            val minuteWidth = width * mMinuteBitmap.width / 1024
            val minuteHeight = height * mMinuteBitmap.height / 1024

            val minuteBitmapHeight = minuteHeight * offSetMinuteHeight
            minuteOffSet = minuteBitmapHeight / mMinuteBitmap.height
            mMinuteBitmap =
                Bitmap.createScaledBitmap(mMinuteBitmap, minuteWidth, minuteHeight, true)

            val secondWidth = width * mSecondBitmap.width / 1024
            val secondHeight = height * mSecondBitmap.height / 1024

            val secondBitmapHeight = secondHeight * offSetSecondHeight
            secondOffSet = secondBitmapHeight / mSecondBitmap.height
            mSecondBitmap =
                Bitmap.createScaledBitmap(mSecondBitmap, secondWidth, secondHeight, true)

            if (mOverlayAnalogBitmap != null) {
                val overlayWidth = width * mOverlayAnalogBitmap!!.width / 1024
                val overlayHeight = height * mOverlayAnalogBitmap!!.height / 1024
                mOverlayAnalogBitmap = Bitmap.createScaledBitmap(mOverlayAnalogBitmap!!, overlayWidth, overlayHeight, true)
            }
        }

        /**
         * Draws either the loading screen or the face. The face is drawn as background, then
         * complications, then hands or text, then the shortcut overlay, so later layers cover
         * earlier ones.
         */
        override fun onDraw(canvas: Canvas, bounds: Rect) {
            val now = System.currentTimeMillis()

            if (sharedPreferences.getBoolean("share_loading", false)){
                canvas.drawColor(Color.BLACK)
                val centerX = (canvas.width / 2).toFloat()
                val centerY = (canvas.height / 2).toFloat()
                // Moves the baseline by half of (descent + ascent) so the text is centred
                // vertically on the screen centre.
                val tY = centerY - (mApplyPaint.descent() + mApplyPaint.ascent()) / 2

                canvas.drawText("Applying...", centerX, tY, mApplyPaint)
            }else{
                mCalendar.timeInMillis = now

                // Ambient draws the still background through a LightingColorFilter that multiplies
                // each channel by 0x22/0xFF and adds 1, so white 255 becomes 35.
                if (mAmbient && (mLowBitAmbient || mBurnInProtection)) {
                    val filter = LightingColorFilter(Color.parseColor("#222222"), 1)
                    val lowBitAmbientPaint = Paint().apply {
                        colorFilter = filter
                    }
                    canvas.drawBitmap(
                        mBackgroundBitmap,
                        0f, 0f,
                        lowBitAmbientPaint
                    )
                } else if (mAmbient) {
                    val filter = LightingColorFilter(Color.parseColor("#222222"), 1)
                    val lowBitAmbientPaint = Paint().apply {
                        colorFilter = filter
                    }
                    canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, lowBitAmbientPaint)
                } else if (isAnimated) {
                    layout.measure(canvas.width, canvas.height)
                    layout.layout(0, 0, canvas.width, canvas.height)
                    layout.draw(canvas)
                } else {
                    canvas.drawColor(Color.BLACK)
                    canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, mBackgroundPaint)
                }

                // Complications are skipped in ambient here, even though their drawables are told
                // about ambient mode.
                if (sharedPreferences.getBoolean("toggle_button_complication_status", false) && mAmbient.not()) {
                    COMPLICATION_IDS.forEach {
                        val complicationDrawable: ComplicationDrawable =
                            mComplicationDrawableSparseArray!!.get(it)

                        if (it == 0) {
                            if (sharedPreferences.getInt("l_position", 0) > 0) {
                                // Only the analog face draws a plate bitmap; the digital face
                                // draws its complications without one.
                                if (analog) {
                                    canvas.drawBitmap(
                                        mComplicationPlateBitmap!!,
                                        rectLeft.left.toFloat(),
                                        rectLeft.top.toFloat(),
                                        null
                                    )
                                }
                            }

                        }else if (it == 1) {
                            if (sharedPreferences.getInt("r_position", 0) > 0) {
                                if (analog) {
                                    canvas.drawBitmap(
                                        mComplicationPlateBitmap!!,
                                        rectRight.left.toFloat(),
                                        rectRight.top.toFloat(),
                                        null
                                    )
                                }
                            }
                        }
                        // Every drawable is drawn, but a disabled slot's zero-sized bounds leave
                        // nothing visible.
                        complicationDrawable.draw(canvas, now)
                    }
                }


                if (analog) {
                    // Angles: 6° per second (smooth, from milliseconds), 6° per minute, and 30°
                    // per hour plus 0.5° per minute. At 3:30:15.5 this gives a 105° hour, 180°
                    // minute and 93° second hand.
                    val seconds = (mCalendar.get(Calendar.SECOND) + mCalendar.get(Calendar.MILLISECOND) / 1000f)
                    val secondDegrees = (seconds) * 6f
                    val minuteDegrees = mCalendar.get(Calendar.MINUTE) * 6f
                    val hourDegrees =
                        mCalendar.get(Calendar.HOUR) * 30 + (mCalendar.get(Calendar.MINUTE) / 2f)

                    val overlayBitmap = mOverlayAnalogBitmap
                    if (overlayBitmap != null) {
                        val left = (width / 2).toFloat() - overlayBitmap.width / 2
                        val top = (height / 2).toFloat() - overlayBitmap.height / 2
                        canvas.drawBitmap(overlayBitmap, left, top, mHourPaint)
                    }
                    // The rotations accumulate on one saved canvas, so each later rotate adds only
                    // the difference from the previous hand's angle.
                    canvas.save()

                    canvas.rotate(hourDegrees, mCenterX, mCenterY)
                    // Drawing at y = centre - (height - offset) puts the bitmap's bottom at centre
                    // + offset, so the rotation pivot lies offset pixels above the hand's bottom
                    // edge.
                    canvas.drawBitmap(
                        mHourBitmap,
                        (width / 2).toFloat() - mHourBitmap.width / 2,
                        (height / 2).toFloat() - (mHourBitmap.height - hourOffSet),
                        mHourPaint
                    )

                    canvas.rotate(minuteDegrees - hourDegrees, mCenterX, mCenterY)
                    canvas.drawBitmap(
                        mMinuteBitmap,
                        (width / 2).toFloat() - mMinuteBitmap.width / 2,
                        (height / 2).toFloat() - (mMinuteBitmap.height - minuteOffSet),
                        mMinutePaint
                    )

                    // The second hand is left out in ambient, where the timer stops and redraws
                    // come from onTimeTick.
                    if (!mAmbient) {
                        canvas.rotate(secondDegrees - minuteDegrees, mCenterX, mCenterY)
                        canvas.drawBitmap(
                            mSecondBitmap,
                            (width / 2).toFloat() - mSecondBitmap.width / 2,
                            (height / 2).toFloat() - (mSecondBitmap.height - secondOffSet),
                            mSecondPaint
                        )
                    }

                    canvas.restore()
                } else {
                   canvas.save()
                    // Each text layout is centred inside its rectangle by translating the canvas,
                    // so text narrower or wider than the placeholder stays centred.
                    canvas.translate(
                        (timeRect.centerX() - timeDynamicLayout.width / 2).toFloat(),
                        (timeRect.centerY() - timeDynamicLayout.height / 2).toFloat()
                    )
                    timeDynamicLayout.draw(canvas)
                    canvas.restore()

                    canvas.save()
                    canvas.translate(
                        (dateRect.centerX() - dateDynamicLayout.width / 2).toFloat(),
                        (dateRect.centerY() - dateDynamicLayout.height / 2).toFloat()
                    )
                    dateDynamicLayout.draw(canvas)
                    canvas.restore()
                }


                // The overlay is drawn at 0,0 at its scaled size, and the shortcut labels are
                // drawn on top using the canvas width.
                if (sharedPreferences.getBoolean("toggle_button_status", false) && mAmbient.not()) {
                    canvas.drawBitmap(mOverlayBitmap, 0f, 0f, null)
                    fishAppShortCut.drawTextOnCircle(canvas, shortcutPaint, canvas.width.toFloat())
                }


            }
        }

        /**
         * Creates both complication drawables from one style resource, starts the provider-info
         * retriever, and applies the current typeface and colours, which are still the defaults
         * during onCreate.
         */
        private fun initializeComplications() {
            log("wear", "initializeComplications()")
            mActiveComplicationDataSparseArray =
                SparseArray(COMPLICATION_IDS.size)

            // Creates a ComplicationDrawable for the left and right complication slots.
            val leftComplicationDrawable =
                getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable?
            leftComplicationDrawable!!.setContext(applicationContext)

            // A second, separate drawable instance, so the two slots can hold different data and
            // bounds.
            val rightComplicationDrawable =
                getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable?
            rightComplicationDrawable!!.setContext(applicationContext)

            mComplicationDrawableSparseArray = SparseArray(COMPLICATION_IDS.size)
            mComplicationDrawableSparseArray?.put(0, leftComplicationDrawable)
            mComplicationDrawableSparseArray?.put(
                1, rightComplicationDrawable
            )


            // The retriever runs its lookups on a cached thread pool and has to be init()-ed
            // before retrieveProviderInfo is called.
            mProviderInfoRetriever =
                ProviderInfoRetriever(applicationContext, Executors.newCachedThreadPool())
            mProviderInfoRetriever.init()

            mWatchFaceComponentName = ComponentName(this@FishWatchFace, FishWatchFace::class.java)

            COMPLICATION_IDS.forEach{
                val complicationDrawable: ComplicationDrawable? = mComplicationDrawableSparseArray?.get(it)
                complicationDrawable!!.setTextTypefaceActive(complicationFontTypeFace)
                complicationDrawable.setTitleTypefaceActive(complicationFontTypeFace)

                complicationDrawable.setTextTypefaceAmbient(complicationFontTypeFace)
                complicationDrawable.setTitleTypefaceAmbient(complicationFontTypeFace)

                complicationDrawable.setTextColorActive(Color.parseColor(complicationColor))
                complicationDrawable.setTitleColorActive(Color.parseColor(complicationColor))
                complicationDrawable.setIconColorActive(Color.parseColor(complicationColor))
                complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(
                    complicationColor
                ))

                complicationDrawable.setTextColorAmbient(Color.WHITE)
                complicationDrawable.setTitleColorAmbient(Color.WHITE)
                complicationDrawable.setIconColorAmbient(Color.WHITE)
                complicationDrawable.setRangedValuePrimaryColorAmbient(Color.WHITE)
            }
        }

        /**
         * Stores the new data for tap handling and hands it to the slot's drawable before
         * redrawing; both arrays are force-unwrapped, so initializeComplications has to have run.
         */
        override fun onComplicationDataUpdate( complicationId: Int,  complicationData: ComplicationData?) {
            log("wearcom", " onComplicationDataUpdate ")

            mActiveComplicationDataSparseArray!!.put(complicationId, complicationData)

            mComplicationDrawableSparseArray!!.get(complicationId).setComplicationData(complicationData)

            invalidate()
        }

        /**
         * Copies the slot ids into a fresh array and asks the retriever for their provider info,
         * with the callback holding both the service and this engine.
         */
        fun retrieveInitialComplicationsData() {

            val complicationIds = IntArray(COMPLICATION_IDS.size)
            var arrayIndex = 0
            COMPLICATION_IDS.forEach{
                complicationIds[arrayIndex] = it
                arrayIndex++
            }

            // Requests provider info for all complication slots.
            mProviderInfoRetriever.retrieveProviderInfo(
                FishWatchFaceComplicationCallback(this@FishWatchFace, this@Engine),
                mWatchFaceComponentName, *complicationIds
            )
        }

        /**
         * Stops the tick chain and releases the retriever before the superclass teardown; the
         * time-zone receiver is handled in onVisibilityChanged instead.
         */
        override fun onDestroy() {
            mUpdateTimeHandler.removeMessages(0)
            mProviderInfoRetriever.release()
            if (mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = false
                LocalBroadcastManager.getInstance(this@FishWatchFace)
                    .unregisterReceiver(mAnimationReceiver)
                LocalBroadcastManager.getInstance(this@FishWatchFace)
                    .unregisterReceiver(mLoadingReceiver)
            }
            super.onDestroy()
        }

        /**
         * Handles the BG_CHANGE broadcast by rereading the face type and reloading data like
         * onCreate does. Because the surface already exists, it rescales and re-lays out the
         * complications itself, then resets providers and redraws.
         */
        inner class MessageReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                isAnimated = sharedPreferences.getBoolean("watch_type_animated", true)
                analog = sharedPreferences.getBoolean("watch_type_digital", true).not()

                if (isAnimated) {
                    val path: String = animationBg()
                    if (analog) {
                        analogWatchFaceDataAnim(path)
                        // onSurfaceChanged does not run again for a reload, so the freshly decoded
                        // bitmaps are scaled here.
                        scaleAnalogData()
                    } else {
                        digitalWatchFaceDataAnim(path)
                        scaleDigitalData()
                    }
                } else {
                    if (analog) {
                        analogWatchFaceData()
                        scaleAnalogData()
                    } else {
                        digitalWatchFaceData()
                        scaleDigitalData()
                    }
                }

                drawComplicationsBGView()

                COMPLICATION_IDS.forEach{
                    val complicationDrawable: ComplicationDrawable? = mComplicationDrawableSparseArray?.get(it)
                    complicationDrawable!!.setTextTypefaceActive(complicationFontTypeFace)
                    complicationDrawable.setTitleTypefaceActive(complicationFontTypeFace)

                    complicationDrawable.setTextTypefaceAmbient(complicationFontTypeFace)
                    complicationDrawable.setTitleTypefaceAmbient(complicationFontTypeFace)

                    complicationDrawable.setTextColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setTitleColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setIconColorActive(Color.parseColor(complicationColor))
                    complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(
                        complicationColor
                    ))

                    complicationDrawable.setTextColorAmbient(Color.WHITE)
                    complicationDrawable.setTitleColorAmbient(Color.WHITE)
                    complicationDrawable.setIconColorAmbient(Color.WHITE)
                    complicationDrawable.setRangedValuePrimaryColorAmbient(Color.WHITE)
                }

                // Uses the same defaults, index mapping and fetch condition as onCreate.
                val l_position = sharedPreferences.getInt("l_position", 1)
                val r_position = sharedPreferences.getInt("r_position", 2)

                if (l_position > 0){
                    setDefaultSystemComplicationProvider(
                        0,
                        COMPLICATION_VALUES[l_position - 1],
                    )
                }

                if (r_position > 0){
                    setDefaultSystemComplicationProvider(
                        1,
                        COMPLICATION_VALUES[r_position - 1],
                    )
                }

                if ( l_position > 0 || r_position > 0){
                    retrieveInitialComplicationsData()
                }

                log("wear", "mAnimationReceiver updateComplications")
                invalidate()


                // Builds a Wearable API client and runs FishWatchFaceSendDone with it on a new
                // thread, keeping that work off the main thread where local broadcasts are
                // delivered.
                val mClient = GoogleApiClient.Builder(this@FishWatchFace).addApi(Wearable.API).build()
                Thread(FishWatchFaceSendDone(mClient, this@Engine)).start()
                log("wear", "mAnimationReceiver received message")
            }
        }

        /**
         * Sets "share_loading" so that onDraw shows "Applying..." and taps are ignored until the
         * flag is cleared, which the shown code does in onCreate.
         */
        inner class LoaderMessageReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                editor.putBoolean("share_loading", true).apply()
                invalidate()
                log("wear", "mLoadingReceiver received message")

            }
        }
    }

    /**
     * Holds the engine through a WeakReference, so a pending message does not keep a destroyed
     * engine alive; the constructor needs a looper on the current thread.
     */
    class EngineHandler(engine: Engine) : Handler(Looper.myLooper()!!) {
        val mWeakReference = WeakReference(engine)

        override fun handleMessage(msg: Message) {
            val engine: Engine? = mWeakReference.get()
            if (engine != null) {
                when (msg.what) {
                    0 -> {
                        // Each tick invalidates, then reschedules itself only while the engine is
                        // visible and interactive, which updateTimer also checks.
                        engine.invalidate()

                        if (engine.isVisible && !engine.mAmbient) {
                            val timeMs = System.currentTimeMillis()
                            // The delay lands on the next multiple of the period: with 1000 ms and
                            // t ending in 345 the delay is 655, so the next tick comes at a whole
                            // second.
                            val delayMs = INTERACTIVE_UPDATE_RATE_MS - timeMs % INTERACTIVE_UPDATE_RATE_MS
                            engine.mUpdateTimeHandler.sendEmptyMessageDelayed(0, delayMs)
                        }
                    }
                }
            }
        }
    }

}
