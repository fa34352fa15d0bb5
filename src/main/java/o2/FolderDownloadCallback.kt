/*
 * Called with a package name when a folder download completes.
 */
package o2

interface FolderDownloadCallback {
    fun onFolderDownloadComplete(packageName: String)
}
