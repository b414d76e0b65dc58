package util

/**
 * Follows and cancels the deletion of a folder ([app.coords.StatFsHelper.deleteDir]).
 */
abstract class DirDeleteListener {
    @Volatile
    var isCancelled = false
        private set

    /** After each deleted entry: [filesDeleted] of [totalFileCount] (files and folders). */
    abstract fun onProgress(filesDeleted: Int, totalFileCount: Int)

    /** Stops the deletion before the next entry. */
    fun cancel() {
        isCancelled = true
    }
}
