/*
 * Receives watch-face resources and settings from a connected Wear OS node and stores them on the
 * device. In onDataChanged, changed "/butterfly" data items pick a set of named assets by the
 * is_animated and is_digital flags. Each asset is copied into filesDir, and animation archives are
 * expanded into a folder named after the zip. Every saved path goes into SharedPreferences under
 * the asset's name. A local BG_CHANGE broadcast then tells listeners to reload. onMessageReceived
 * parses underscore-separated settings into the same preferences, or replies to the first
 * connected node on a background thread. Both handlers use the editor created in onCreate.
 */
package midetia.underwaterwatchface.livefishwatchfaces.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import midetia.underwaterwatchface.livefishwatchfaces.FishWatchFace
import midetia.underwaterwatchface.livefishwatchfaces.R
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.google.android.gms.wearable.internal.zzfg
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.apache.commons.io.FileUtils

/**
 * A data-layer listener whose state is the shared preferences editor and the newest data timestamp
 * seen by this service instance.
 */
class FishGWearableListenerService : WearableListenerService() {
    /**
     * Set once in onCreate, before any callback can run. Each write calls apply straight away, so
     * values are committed one by one rather than as a batch.
     */
    lateinit var editor : SharedPreferences.Editor
    /**
     * Starts at 0 for each new service instance and only moves upward. It is saved as "time_stamp"
     * after every data change.
     */
    var latestTimestamp : Long = 0


    /**
     * Blocks on Tasks.await until the asset's file descriptor arrives, then copies the whole
     * stream into memory in 4096-byte chunks. type true selects the digital folder and false the
     * analog one. The preference key is the bare name, so a digital and an analog file with the
     * same name share one key, and the later write wins.
     */
    fun loadByteArrayFromAsset(asset: Asset?, name : String, type : Boolean) {
        if (asset == null) {
            log(this,"common", "loadByteArrayFromAsset - asset null")
            // The exception leaves onDataChanged, so the remaining assets of that event are not
            // loaded and the settings after the loop are not saved.
            throw IllegalArgumentException("Asset must be non-null")
        }
        val inputStream = Tasks.await(Wearable.getDataClient(this)
            .getFdForAsset(asset)).inputStream
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        inputStream.close()
        // For example, name "bg.webp" with type false gives filesDir/static/analog/bg.webp.
        val file_path = if(type) filesDir.absolutePath+ "/static/digital/" + name else filesDir.absolutePath+ "/static/analog/" + name
        // Commons IO creates any missing parent folders and replaces an existing file of the same
        // name.
        FileUtils.writeByteArrayToFile(File(file_path), outputStream.toByteArray())
        log(this,"common", "FishGWearableListenerService - loadByteArrayFromAsset - saved :: $name")
        editor.putString(name,file_path).apply()
    }
    /**
     * Copies the asset the same way as loadByteArrayFromAsset, but under /animation. Any path
     * containing ".zip" is then unpacked into a sibling folder, and that folder, not the archive,
     * is what the preference records.
     */
    fun loadByteArrayFromAssetAnim(asset: Asset?, name : String, type : Boolean) {
        if (asset == null) {
            log(this,"common", "loadByteArrayFromAsset - asset null")
            throw IllegalArgumentException("Asset must be non-null")
        }

        val inputStream = Tasks.await(Wearable.getDataClient(this)
            .getFdForAsset(asset)).inputStream
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        inputStream.close()
        val file_path = if(type) filesDir.absolutePath+ "/animation/digital/" + name else filesDir.absolutePath+ "/animation/analog/" + name
        FileUtils.writeByteArrayToFile(File(file_path), outputStream.toByteArray())
        log(this,"common", "FishGWearableListenerService - loadByteArrayFromAsset - saved :: $name")
        log(this,"common"," path is ::: $file_path")

        if (file_path.contains(".zip")) {
            // Drops the last four characters. ".../animation/digital/w_animation.zip" becomes
            // ".../animation/digital/w_animation".
            val desPath = file_path.removeRange(file_path.length - 4, file_path.length)
            // The folder path is stored before extraction, so the key points to it even if the
            // check below returns early.
            editor.putString(name, desPath).apply()
            log(this,"common", " desPath is ::: $desPath")

            val targetDirectory = File(desPath)
            try {
                // Compares the archive's canonical path with the target folder. Because the
                // archive path is the folder path plus ".zip", the prefix normally matches. On
                // failure the exception is printed and nothing is extracted.
                ensureZipPathSafety(File(file_path), targetDirectory.absolutePath)
            }catch (e:Exception){
                e.printStackTrace()
                return
            }
            val zis = ZipInputStream(BufferedInputStream(FileInputStream(File(file_path))))
            // Removes the previous unpacked folder so that files from an older archive do not stay
            // mixed with the new ones.
            if (targetDirectory.exists()) {
                FileUtils.deleteDirectory(targetDirectory)
            }
            try {
                var ze : ZipEntry?
                var count: Int
                val buffer = ByteArray(8192)
                val targetCanonicalPath = targetDirectory.canonicalPath
                while (zis.nextEntry.also { ze = it } != null) {
                    val file = File(targetDirectory, ze!!.name)
                    val fileCanonicalPath = file.canonicalPath
                    // Each entry must resolve to the target folder itself or somewhere inside it.
                    // Appending the separator stops a sibling such as "w_animation2" from passing
                    // the prefix test. An entry like "../x" resolves outside the folder and
                    // throws, which ends extraction; the finally block below still closes the
                    // stream.
                    if (fileCanonicalPath != targetCanonicalPath &&
                        !fileCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                        throw SecurityException("Zip entry outside target directory: " + ze!!.name)
                    }
                    // A directory entry creates itself. A file entry creates its parent, because
                    // archives may list files without listing their folders first.
                    val dir = if (ze!!.isDirectory) file else file.parentFile
                    if (!dir!!.isDirectory && !dir.mkdirs()) throw FileNotFoundException("Failed to ensure directory: " +
                            dir.absolutePath)
                    if (ze!!.isDirectory) continue
                    val fos = FileOutputStream(file)
                    try {
                        // zis.read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while (zis.read(buffer).also { count = it } != -1) fos.write(buffer, 0, count)
                    } finally {
                        fos.close()
                    }
                }

            } finally {
                // Runs even when an entry throws, so the log line appears in both cases.
                zis.close()
                log(this,"common", "AAWBGWearableListenerService - un zip sccessful")
            }

        }else {
            editor.putString(name, file_path).apply()
        }
    }

    /**
     * Throws unless outputFile's canonical path starts with destDirectory's canonical path.
     * Resolving both to canonical form first means "." or ".." segments cannot skew the
     * comparison.
     */
    @Throws(Exception::class)
    fun ensureZipPathSafety(outputFile: File, destDirectory: String) {
        val destDirCanonicalPath = File(destDirectory).canonicalPath
        val outputFilePath = outputFile.canonicalPath
        if (!outputFilePath.startsWith(destDirCanonicalPath)) {
            throw Exception(
                String.format(
                    "Found Zip Path Traversal Vulnerability with %s",
                    destDirCanonicalPath
                )
            )
        }
    }
    override fun onCreate() {
        super.onCreate()
        // The preferences file is named after app_name; readers must use the same name.
        val PREFS_NAME = this.resources.getString(R.string.app_name)
        // MODE_PRIVATE keeps the file readable only by this app's processes.
        val prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        editor = prefs.edit()
        log(this,"common", "FishGWearableListenerService - onCreate")
    }

    override fun onDataChanged(  dataEvents: DataEventBuffer) {
        // Declared outside the loop, so the values saved after it come from the last matching
        // event; with no "/butterfly" change they are not saved.
        var is_animated = false
        var is_digital = false
        var gravity = 0
        // Only changed items at path "/butterfly" are handled. Deleted items and other paths are
        // ignored.
        val butterflyEvents = dataEvents.filter { it.type == DataEvent.TYPE_CHANGED && it.dataItem.uri.path == "/butterfly" }
        butterflyEvents.forEach { event ->
        val dataMapItem = DataMapItem.fromDataItem(event.dataItem)
                try {
                    // An absent key yields null and so false. A value of another type throws
                    // ClassCastException, which also falls back to false.
                    is_animated = dataMapItem.dataMap.get<Boolean>("is_animated") ?: false
                }catch (e : ClassCastException){
                    is_animated = false
                }
                try {
                    is_digital = dataMapItem.dataMap.get<Boolean>("is_digital") ?: false
                }catch (e : ClassCastException){
                    is_digital = false
                }
                try {
                    gravity = dataMapItem.dataMap.get<Int>("view_gravity") ?: 0
                }catch (e : ClassCastException){
                    gravity = 0
                }

                // Four asset sets. Animated digital loads zip, font and json. Animated analog
                // loads seven files plus an optional overlay. Static digital loads a font and
                // padding json. Static analog loads a background, three hand images and json.
                if (is_animated) {
                    if(is_digital){
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("w_animation.zip"), "w_animation.zip", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("com_font.ttf"), "com_font.ttf", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("w_data.json"), "w_data.json", is_digital)
                    }else {
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("w_animation.zip"), "w_animation.zip", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("hour.webp"), "hour.webp", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("minute.webp"), "minute.webp", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("second.webp"), "second.webp", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("w_data.json"), "w_data.json", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("com_font.ttf"), "com_font.ttf", is_digital)
                        loadByteArrayFromAssetAnim(dataMapItem.dataMap.getAsset("complication.webp"), "complication.webp", is_digital)
                       val overlay=  dataMapItem.dataMap.getAsset("overlay.webp")
                        if(overlay != null){
                            loadByteArrayFromAssetAnim(overlay, "overlay.webp", is_digital)
                        }else {
                            // With no overlay in this item, null is written under "overlay.webp",
                            // so a path left over from an earlier face is not reused.
                            editor.putString("overlay.webp", null).apply()
                        }
                    }
                } else {
                    if(is_digital){
                        loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("date_time.ttf"), "date_time.ttf", is_digital)
                        loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("w_padding.json"), "w_padding.json", is_digital)
                    }else {

                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("bg.webp"), "bg.webp", is_digital)
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("hour.png"), "hour.png", is_digital)
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("minute.png"), "minute.png", is_digital)
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("second.png"), "second.png", is_digital)
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset("w_data.json"), "w_data.json", is_digital)
                }

                }
                // A missing or wrongly typed "time" counts as 0, which never lowers
                // latestTimestamp.
                var time = 0L
                try {
                    time = dataMapItem.dataMap.get<Long>("time") ?: 0L
                }catch (e : ClassCastException){
                }
                // Keeps the maximum across events. With latestTimestamp 500, an event with time
                // 300 leaves it at 500; an equal time is accepted and logged.
                if(time >= latestTimestamp){
                    latestTimestamp = time
                    log(this, "common", "FishGWearableListenerService - onDataChanged - timestamp :: $latestTimestamp")
                }

            }

        // The three settings come from the last "/butterfly" event in the buffer, and are written
        // only when at least one arrived.
        if (butterflyEvents.isNotEmpty()) {
            editor.putBoolean("watch_type_animated",is_animated).apply()
            editor.putBoolean("watch_type_digital",is_digital).apply()
            editor.putInt("gravity", gravity).apply()
        }
        // Written on every call, even one with no "/butterfly" events.
        editor.putLong("time_stamp", latestTimestamp).apply()
        // The local broadcast only reaches receivers registered in this app's process for this
        // exact action.
        val intent = Intent(packageName+".BG_CHANGE")
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
        log(this,"common", "FishGWearableListenerService - onDataChanged")
        val componentName = ComponentName(this, FishWatchFace::class.java)

        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var is_active_service : Boolean
        // Treats the face as active when FishWatchFace appears among the running services.
        if (manager.getRunningServices(Int.MAX_VALUE).any{it.service.equals(componentName)}) {
             is_active_service = true
        }else {
            is_active_service=  false
        }


        log(this,"common", "FishGWearableListenerService - active service $is_active_service")
        // When the face is not running, "info dialog" bytes go to the first connected node. The
        // blocking connect and await calls run on a separate thread.
        if(!is_active_service){
            val mApiClient = GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build()
            Thread {
                mApiClient.blockingConnect()
                val nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await().nodes
                if (!nodes.isEmpty()) {
                    val message = "info dialog".toByteArray()
                    // The zzfg object built from the client, the first node's id and the bytes is
                    // enqueued and awaited. Its status picks the log line.
                    val sendMessageResult = mApiClient.enqueue(zzfg(
                        mApiClient,
                        nodes[0].id,
                        message
                    )).await()
                    if (sendMessageResult.status.isSuccess) {
                        log(this,"common", "getRunningServices received Message: {info dialog} sent to: " + nodes[0].displayName)
                    } else {
                        log(this,"common", "getRunningServices received ERROR: failed to send Message:")
                    }
                } else {
                    toast(this,"Wear OS Watch not connected")
                }
                // Reached in both branches unless an earlier call throws.
                mApiClient.disconnect()
            }.start()
        }
    }
    override fun onMessageReceived(messageEvent: MessageEvent) {
        log(this,"common","FishGWearableListenerService - onMessageReceived - Message path received on watch is " + messageEvent.path)
        // Check the message path to confirm this is the correct path.
        if (messageEvent.path == "/message_path") {
            // Get the payload.
            val payloadString = String(messageEvent.data)
            log(this,"common","FishGWearableListenerService - onMessageReceived - message $payloadString")
            // For example, "toggleShort_true_1_2_3_4_0" sets the toggle to true, tl to 1, tr to 2,
            // bl to 3, br to 4 and gravity to 0. toBoolean gives false for anything but "true" in
            // any letter case. Fewer fields, or a non-numeric field, throw before the broadcast,
            // but fields already applied stay saved.
            val items =
                payloadString.split("_")
            if (items[0] == "toggleShort") {
                editor.putBoolean("toggle_button_status", items[1].toBoolean()).apply()
                editor.putInt("tl_position", items[2].toInt()).apply()
                editor.putInt("tr_position", items[3].toInt()).apply()
                editor.putInt("bl_position", items[4].toInt()).apply()
                editor.putInt("br_position", items[5].toInt()).apply()
                editor.putInt("gravity", items[6].toInt()).apply()
            }
            // For example, "toggleCom_false_0_1_2" sets the complication toggle to false, l to 0,
            // r to 1 and c to 2.
            if (items[0] == "toggleCom") {
                editor.putBoolean("toggle_button_complication_status", items[1].toBoolean())
                    .apply()
                editor.putInt("l_position", items[2].toInt()).apply()
                editor.putInt("r_position", items[3].toInt()).apply()
                editor.putInt("c_position", items[4].toInt()).apply()
            }
            // Sent for every "/message_path" payload, even one with an unknown prefix. The "from"
            // extra lets a receiver tell this case apart from a data change.
            val intent = Intent(packageName+".BG_CHANGE")
            intent.putExtra("from","complication")
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)

        } else if (messageEvent.path == "/message_path_loading") {
            // Carries no extras; the action name alone signals loading.
            val intent = Intent(packageName+".BG_CHANGE_LOADING")
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)
        } else if (messageEvent.path == "/message_version") {
            // Replies "version_2" to the first connected node, following the same connect, enqueue
            // and disconnect pattern as onDataChanged.
            val mApiClient = GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build()

            Thread {
                mApiClient.blockingConnect()
                val nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await().nodes
                if (!nodes.isEmpty()) {
                    val message = "version_2".toByteArray()

                    // Only the first node in the returned list gets the reply.
                    val node_id = nodes[0].id
                    val sendMessageResult = mApiClient.enqueue(zzfg(
                        mApiClient,
                            node_id,
                        message
                    )).await()
                    if (sendMessageResult.status.isSuccess) {
                        log(this,"common", "getRunningServices received Message: {version_2} sent to: ${nodes[0].displayName}")
                    } else {
                        log(this,"common", "getRunningServices received ERROR: failed to send Message:")
                    }


                } else {
                    toast(this,"Wear OS Watch not connected")
                }
                mApiClient.disconnect()
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
