package util

/**
 * Receives the entries of a folder walk ([app.coords.StatFsHelper.walk]).
 */
interface FileWalkCallback<T> {
    fun onFile(t: T)

    /** Polled before each entry: true stops the walk. */
    fun isCancelled(): Boolean
}
