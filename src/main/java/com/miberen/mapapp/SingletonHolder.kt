package com.miberen.mapapp

/**
 * Base of a companion object that holds one instance per process, created on first access from
 * its argument (usually a Context).
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }

    /** The instance if one was created, else null. */
    fun instanceOrNull(): T? = instance

    /** Drops the instance; the next [getInstance] creates a new one. */
    open fun clearInstance() {
        instance = null
    }
}
