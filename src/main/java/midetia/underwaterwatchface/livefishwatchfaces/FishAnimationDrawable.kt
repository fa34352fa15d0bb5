package midetia.underwaterwatchface.livefishwatchfaces

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import java.io.File
import java.lang.ref.WeakReference

/**
 * An AnimationDrawable whose frames are decoded only when shown: frame i is the i-th file, in
 * file-name order, of the folder given to setFolderPath ("assets" is the bundled anim/w_animation),
 * decoded at reqWidth x reqHeight. Its view is never attached to a window, so it schedules its own
 * frames on the main looper; like EngineHandler, the queue holds it weakly, so a drawable that the
 * engine has replaced stops once it is collected.
 */
class FishAnimationDrawable(private val context: Context) : AnimationDrawable() {
    var reqWidth = 0
    var reqHeight = 0
    private var folderPath = ""
    private var fileNames: List<String> = emptyList()
    private var frameIndex = -1
    private var shownIndex = -1
    private var shownFrame: Bitmap? = null
    private val handler = Handler(Looper.getMainLooper())
    private val token = Any()

    fun setFolderPath(path: String) {
        folderPath = path
        val names = if (path == "assets") context.assets.list(ASSET_FOLDER) else File(path).list()
        fileNames = names.orEmpty().sorted()
        shownIndex = -1
    }

    private fun decodeFrame(index: Int): Bitmap? {
        val bitmap = if (folderPath == "assets") {
            context.assets.open("$ASSET_FOLDER/${fileNames[index]}").use { BitmapFactory.decodeStream(it) }
        } else {
            BitmapFactory.decodeFile("$folderPath/${fileNames[index]}")
        }
        return if (bitmap != null && reqWidth > 0 && reqHeight > 0) {
            Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
        } else bitmap
    }

    override fun selectDrawable(index: Int): Boolean {
        frameIndex = index
        return super.selectDrawable(index)
    }

    override fun draw(canvas: Canvas) {
        if (frameIndex in fileNames.indices && frameIndex != shownIndex) {
            shownFrame = decodeFrame(frameIndex)
            shownIndex = frameIndex
        }
        val frame = shownFrame
        if (frame != null) canvas.drawBitmap(frame, null, bounds, null) else super.draw(canvas)
    }

    override fun scheduleSelf(what: Runnable, `when`: Long) {
        val next = WeakReference(what)
        handler.postAtTime({ next.get()?.run() }, token, `when`)
    }

    override fun unscheduleSelf(what: Runnable) {
        super.unscheduleSelf(what)
        handler.removeCallbacksAndMessages(token)
    }

    companion object {
        const val ASSET_FOLDER = "anim/w_animation"
    }
}
