/*
 * Shows a scrollable list of watch face URLs handed in by the caller and records which one the
 * user picks. onCreate reads url_list, type_list and selected_pos from the launching intent and
 * wires the adapter's click callback to selectWatchFace. That method saves the chosen index and
 * folder name in preferences, gathers the URLs of the matching nested entry, and then either
 * returns RESULT_OK with the position or shows a loading dialog and runs downloadAssets in the
 * lifecycle scope. Leaving by back or home returns RESULT_CANCELED unless BackPressHelper consumes
 * the press.
 */
package midetia.underwaterwatchface.livefishwatchfaces.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import midetia.underwaterwatchface.livefishwatchfaces.models.FishAnimatedWatchFacesModel
import b8.Logger
import com.google.nativetemplates.utils.FishAdHelper
import d8.FolderUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import n2.FishPreferences
import n2.LoadingDialog
import o2.FolderDownloadCallback
import p2.WatchFaceAdapter
import r2.SeeAllBinding
import t2.BackPressHelper

class FishSeeAllWatchFacesActivity : AppCompatActivity() {
    private var job: Job? = null
    /**
     * Flat list of URLs, indexed the same way as the adapter rows, so a row index picks both its
     * URL here and its entry in typeList.
     */
    private var urlList: ArrayList<String> = ArrayList()
    /**
     * Nested entries whose second-level items, counted in order across all groups, line up with
     * the indices of urlList.
     */
    private var typeList: ArrayList<FishAnimatedWatchFacesModel.DirType> = ArrayList()
    /**
     * Rebuilt from scratch on every selection with the URLs of the chosen entry.
     */
    private var selectedUrls: ArrayList<String> = ArrayList()
    /**
     * Last chosen index, sent back to the caller as the "position" extra.
     */
    private var position = 0
    private var pendingFolder: String? = null
    private var selectedPos = 0
    /**
     * Keeps a reference to this activity so the companion method can reach its private members.
     */
    private lateinit var context: FishSeeAllWatchFacesActivity
    private lateinit var adapter: WatchFaceAdapter
    lateinit var binding: SeeAllBinding
    lateinit var fishPreferences: FishPreferences
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SeeAllBinding.inflate(layoutInflater)
        setContentView(binding.root)

        context = this
        FishAdHelper.fishLoadNativeAllOnMain(context, binding.flAds, this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Define the start color and end color
        val startColor: Int = Color.parseColor("#FFFFFF")
        val endColor: Int = Color.parseColor("#9BA5D8")

        // Create a linear gradient
        val textShader: Shader = LinearGradient(
            0f, 0f, 0f, binding.logoMaker.paint.textSize,
            intArrayOf(startColor, endColor),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )

        // Apply the gradient shader to the TextView
        binding.logoMaker.paint.shader = textShader

        fishPreferences = FishPreferences(context)

        // Fetch data from intent
        urlList = intent.getStringArrayListExtra("url_list") as ArrayList<String>
        typeList = intent.getParcelableArrayListExtra<FishAnimatedWatchFacesModel.DirType>("type_list") as ArrayList<FishAnimatedWatchFacesModel.DirType>
        selectedPos = intent.getIntExtra("selected_pos", 0)


        // The callback passes the row index straight to selectWatchFace, which uses it on urlList
        // and typeList, so the adapter's order must match both lists.
        adapter = WatchFaceAdapter(context, selectedPos, urlList) { selectedIndex ->
            selectWatchFace(this, selectedIndex)
        }

        adapter.urls = urlList
        binding.rvWatchFaces.adapter = adapter
        // Highlights the row chosen before, taken from selected_pos (0 when absent).
        adapter.setSelectedPosition(selectedPos)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Sends the toolbar's up arrow through the same back logic as the system back button.
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // A true result from handle means the helper consumed the press, so the activity stays
        // open.
        if (!BackPressHelper.create(context).handle(context, true)) {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }

    companion object {

        private fun selectWatchFace(context: FishSeeAllWatchFacesActivity, index: Int) {

            // With no saved flags the defaults are animated and analog, so the choice lands in the
            // animated_analog keys.
            val isAnimated =
                context.fishPreferences.preferences.getBoolean("is_animated", true)
            val isDigital =
                context.fishPreferences.preferences.getBoolean(
                    "watch_type_digital",
                    false
                )
            val url = context.urlList[index]
            val packageName = FolderUtils.getFolderName(context.context, url)
            // main_list_position is always written, plus exactly one of the four folder-name and
            // position pairs chosen by the two flags.
            context.fishPreferences.putInt("main_list_position", index)
            context.position = index
            if (isAnimated) {
                if (isDigital) {
                    context.fishPreferences.putString(
                        "animate_digital_selected_folder_name",
                        packageName
                    )
                    context.fishPreferences.putInt(
                        "animated_digital_selected_pos",
                        index
                    )
                } else {
                    context.fishPreferences.putString(
                        "animated_analog_selected_folder_name",
                        packageName
                    )
                    context.fishPreferences.putInt(
                        "animated_analog_selected_pos",
                        index
                    )
                }
            } else {
                if (isDigital) {
                    context.fishPreferences.putString(
                        "static_digital_selected_folder_name",
                        packageName
                    )
                    context.fishPreferences.putInt(
                        "static_digital_selected_pos",
                        index
                    )
                } else {
                    context.fishPreferences.putString(
                        "static_analog_selected_folder_name",
                        packageName
                    )
                    context.fishPreferences.putInt(
                        "static_analog_selected_pos",
                        index
                    )
                }
            }
            // get url of selected item
            var innerIndex = 0
            // Flat-index walk, for example: with two groups holding 2 and 3 entries, index 3 is
            // reached at i = 1, j = 1 (counts 0 and 1 in the first group, 2 and 3 in the second),
            // and every url of that entry is added. A null dir at any level throws through the !!
            // assertions.
            context.selectedUrls.clear()
            for (i in context.typeList.indices) {
                for (j in context.typeList[i].dir!!.indices) {

                    if (innerIndex == index) {
                        for (m in context.typeList[i].dir!![j].dir!!.indices) {
                            context.selectedUrls.add(context.typeList[i].dir!![j].dir!![m].url)
                        }
                    }
                    innerIndex++
                }
            }
            // When the folder is already present, the caller gets the position right away and no
            // dialog appears.
            if (FolderUtils.isFolderDownloaded(
                    context.context,
                    url
                )
            ) {
                val intent = Intent()
                intent.putExtra("position", context.position)
                context.setResult(RESULT_OK, intent)
                context.finish()
            } else {
                val folderDownloadCallback: FolderDownloadCallback = object :
                    FolderDownloadCallback {
                    // Stores the package name reported by the dialog once its folder work
                    // completes.
                    override fun onFolderDownloadComplete(packageName: String) {
                        context.pendingFolder = packageName
                    }
                }
                context.loadingDialog =
                    LoadingDialog(
                        context.context,
                        folderDownloadCallback
                    )
                context.loadingDialog.show()
                // The coroutine belongs to the activity's lifecycle and is cancelled if the
                // activity is destroyed; its return value is not used.
                context.lifecycleScope.launch {
                    downloadAssets(context, context.selectedUrls)
                }
            }
        }

        suspend fun downloadAssets(
            context: FishSeeAllWatchFacesActivity,
            urls: ArrayList<String>
        ): String {
            var packageName: String = ""

            try {
                // Runs on the IO dispatcher. packageName ends as the folder name of the last URL,
                // or stays empty for an empty list.
                withContext(Dispatchers.IO) {
                    for (url in urls) {
                        packageName = FolderUtils.getFolderName(context, url)
                    }
                }
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so the caller always gets a string back.
                Logger.log(context, "json", " download assets error :: ${e.message}")

                withContext(Dispatchers.Main) {
                    // Switches to the main thread before writing the activity field, storing
                    // whatever name had been reached before the exception.
                    context.pendingFolder = packageName
                }
            }

            return packageName
        }

    }
}
