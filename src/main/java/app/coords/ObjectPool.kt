package app.coords

/**
 * Reuses objects made by [factory]: [obtain] hands them out, [releaseAll] takes all of them back
 * at once, so objects obtained before must no longer be used after it. Not thread-safe.
 */
class ObjectPool<T>(private val factory: () -> T) {

    private val items = ArrayList<T>()

    private var used = 0

    /** A free object, made by the factory when all are in use. */
    fun obtain(): T {
        if (used == items.size) items.add(factory())
        return items[used++]
    }

    /** Marks every object free again. */
    fun releaseAll() {
        used = 0
    }
}
