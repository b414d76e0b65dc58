package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import app.coords.LogUtil
import app.intent.IntentTargets

/**
 * The app's registry of the classes that intents and factories resolve to, one per process.
 */
class IntentTargetResolver private constructor(val context: Context) {

    private val crsRegistry get() = CrsRegistry.instance

    /** The app's registry of coordinate reference systems. */
    @Suppress("UNUSED_PARAMETER")
    fun getCrsRegistry(ctx: Context): CrsRegistry = crsRegistry

    /** The map screen, where intents to show items on the map go. */
    fun getMapActivityClass(): Class<out Activity> = TileMapActivity::class.java

    /** The [FeatureManager] of this build (Google Play). */
    fun getFeatureManager(app: Application): FeatureManager = FeatureManager()

    /**
     * The classes registered as intent targets: those named in the string array
     * R.array.intent_targets (none by default). A name that does not load is logged and skipped.
     */
    fun loadTargets(ctx: Context): IntentTargets =
        IntentTargets(ctx.resources.getStringArray(R.array.intent_targets).mapNotNull { name ->
            try {
                Class.forName(name)
            } catch (e: ClassNotFoundException) {
                LogUtil.logException(e)
                null
            }
        })

    /**
     * The screen to pick waypoints from, which hands the ids of the picked ones back under
     * "wps_ids": the class named by the string R.string.waypoint_picker_class.
     */
    fun getWaypointListActivityClass(ctx: Context): Class<*> = Class.forName(ctx.getString(R.string.waypoint_picker_class))

    /** The screen the app starts with (the launcher's): the map. */
    fun getStartActivityClass(): Class<*> = TileMapActivity::class.java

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
