package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.coords.LogUtil
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.layers.SwissGeoLayerBase
import java.lang.reflect.Modifier

/**
 * The catalogue of map layers (layers.db): the built-in layers, each made by its class name, with
 * its zoom range and whether it is an overlay. The base map shown is the preference
 * "map.layer.id", by default the first built-in base map.
 */
class LayerManager private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "layers.db", null, 1) {

    private val appContext = ctx.applicationContext

    /** A layer of the catalogue; [key] and [className] are its class name. */
    class LayerInfo(
        val id: Long,
        val key: String?,
        val name: String,
        val isOverlay: Boolean,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int,
        val isBuiltIn: Boolean
    ) {
        val className: String?
            get() = key

        override fun toString() = name
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE layers (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, name TEXT, " +
                    "overlay INTEGER, hidden INTEGER DEFAULT 0, bulkdownload INTEGER DEFAULT 1, srid INTEGER DEFAULT 3857, " +
                    "tileSize INTEGER, minZoom INTEGER, maxZoom INTEGER, builtIn INTEGER)"
        )
        for (cls in builtInLayerClasses()) {
            val layer = cls.getDeclaredConstructor().newInstance() as TiledMapLayer
            db.insert("layers", null, ContentValues().apply {
                put("key", cls.name)
                put("name", if (layer.nameResId != -1) appContext.getString(layer.nameResId) else cls.simpleName)
                put("overlay", if (layer.isOverlay) 1 else 0)
                put("tileSize", layer.tileSize)
                put("minZoom", layer.minZoomLevel)
                put("maxZoom", layer.maxZoomLevel)
                put("builtIn", 1)
            })
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** The layers matching an SQL selection on the layers table (null: all), in name order. */
    fun getLayerInfos(selection: String?, args: Array<String>?): List<LayerInfo> =
        readableDatabase.query("layers", null, selection, args, null, null, "name").use { c ->
            val list = ArrayList<LayerInfo>()
            while (c.moveToNext()) list.add(c.toLayerInfo())
            list
        }

    fun getLayerInfo(id: Long): LayerInfo? = getLayerInfos("_id=?", arrayOf(id.toString())).firstOrNull()

    /** The base map to show: the preference "map.layer.id", else the first built-in base map. */
    fun getBaseLayerId(): Long {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext)
        val chosen = prefs.getLong("map.layer.id", -1L)
        if (chosen != -1L && getLayerInfo(chosen)?.isOverlay == false) return chosen
        return getLayerInfos("key=?", arrayOf(DEFAULT_BASE_LAYER)).firstOrNull()?.id
            ?: getLayerInfos("overlay=0", null).first().id
    }

    /** A new instance of the layer, or null if its class can't be made. */
    fun getTiledMapLayer(ctx: Context, id: Long): TiledMapLayer? {
        val info = getLayerInfo(id) ?: return null
        return try {
            (Class.forName(info.key!!).getDeclaredConstructor().newInstance() as TiledMapLayer).apply { name = info.name }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }

    private fun Cursor.toLayerInfo() = LayerInfo(
        getLong(getColumnIndexOrThrow("_id")),
        getString(getColumnIndexOrThrow("key")),
        getString(getColumnIndexOrThrow("name")),
        getInt(getColumnIndexOrThrow("overlay")) == 1,
        getInt(getColumnIndexOrThrow("minZoom")),
        getInt(getColumnIndexOrThrow("maxZoom")),
        getInt(getColumnIndexOrThrow("tileSize")),
        getInt(getColumnIndexOrThrow("builtIn")) == 1
    )

    companion object : SingletonHolder<LayerManager, Context>(::LayerManager) {
        private val DEFAULT_BASE_LAYER = SwissGeoLayerBase.SwissTopoMapsLayer::class.java.name

        /** The built-in layers: the concrete layer classes nested in these bases. */
        private fun builtInLayerClasses() = listOf(SwissGeoLayerBase::class.java).flatMap { base ->
            base.declaredClasses.filter {
                BaseTiledMapLayer::class.java.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers)
            }
        }
    }
}
