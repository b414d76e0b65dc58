package com.miberen.mapapp

import android.content.Context

/**
 * The app's registry of the classes that intents and factories resolve to, one per process.
 */
class IntentTargetResolver private constructor(val context: Context) {

    /** A new instance of [clazz], made by its no-argument constructor. */
    fun <T> createInstance(clazz: Class<T>): T = clazz.getDeclaredConstructor().newInstance()

    /** Drops the process-wide instance; the next [get] makes a new one. */
    fun release() {
        synchronized(IntentTargetResolver::class.java) {
            if (instance === this) instance = null
        }
    }

    companion object {
        private var instance: IntentTargetResolver? = null

        @JvmStatic
        operator fun get(ctx: Context): IntentTargetResolver =
            synchronized(IntentTargetResolver::class.java) {
                instance ?: IntentTargetResolver(ctx.applicationContext).also { instance = it }
            }
    }
}
