package n2

import android.app.Dialog
import android.content.Context
import midetia.underwaterwatchface.livefishwatchfaces.R
import o2.FolderDownloadCallback

/**
 * Shown while a face's folder is downloaded; it keeps the callback for the download's end.
 */
class LoadingDialog(context: Context, val callback: FolderDownloadCallback) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }
}
