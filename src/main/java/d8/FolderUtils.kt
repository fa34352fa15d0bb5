package d8

import android.content.Context
import android.net.Uri
import java.io.File

object FolderUtils {
    /**
     * A face's folder is named after the last path segment of its URL, without the extension:
     * "https://host/faces/reef.zip" gives "reef".
     */
    fun getFolderName(context: Context, url: String): String =
        Uri.parse(url).lastPathSegment.orEmpty().substringBeforeLast('.')

    fun isFolderDownloaded(context: Context, url: String): Boolean =
        File(context.filesDir, getFolderName(context, url)).isDirectory
}
