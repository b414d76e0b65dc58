package app.coords

/**
 * Cuts lists to a maximum length.
 */
object ListLimiter {

    /** The first [max] items of [list], or all of them when it is not longer. */
    fun <T> limit(list: List<T>, max: Int): List<T> = list.take(max)
}
