package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The app's registry of the classes that intents and factories resolve to, one per process.
 */
class IntentTargetResolver private constructor(val context: Context) {

    private val crsRegistry by lazy { CrsRegistry() }

    /** The app's registry of coordinate reference systems. */
    @Suppress("UNUSED_PARAMETER")
    fun getCrsRegistry(ctx: Context): CrsRegistry = crsRegistry

    /** The [FeatureManager] of this build (Google Play). */
    fun getFeatureManager(app: Application): FeatureManager = FeatureManager()

    /** The screen that shows the map. */
    fun getMapActivityClass(): Class<out Activity> = TileMapActivity::class.java

    /** A new instance of [cls], made with its constructor without arguments. */
    fun <T> createInstance(cls: Class<T>): T = cls.getDeclaredConstructor().newInstance()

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
