package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.coords.LogUtil
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.LayerExtra
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.layers.SwissGeoLayerBase
import com.miberen.mapapp.overlays.SwissWMSGeoOverlayBase
import com.miberen.mapapp.overlays.SwissWMTSGeoOverlayBase
import java.lang.reflect.Modifier

/**
 * The catalogue of map layers (layers.db): the built-in layers and those the user added, each
 * made by its class name, with its zoom range and whether it is an overlay. The base map shown is
 * the preference "map.layer.id", by default the first built-in base map.
 *
 * A layer is restricted when it covers only an area (it has a bounding box); the active layers
 * are those shown on the map before, the most recent first.
 */
class LayerManager private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "layers.db", null, 1) {

    private val appContext = ctx.applicationContext

    /**
     * A layer of the catalogue; [key] is a built-in layer's class name, a user layer's cache
     * folder; [className] the class that makes it. A user layer's tiles come from [path] (a WMS
     * service, a folder of tiles), with the settings [extra] (LayerExtra's JSON).
     */
    class LayerInfo(
        val id: Long,
        val key: String?,
        val name: String,
        val isOverlay: Boolean,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int,
        val isBuiltIn: Boolean,
        val srid: Int,
        val className: String?,
        val path: String?,
        val extra: String?
    ) {
        override fun toString() = name
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE layers (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, name TEXT, " +
                    "overlay INTEGER, hidden INTEGER DEFAULT 0, bulkdownload INTEGER DEFAULT 1, srid INTEGER DEFAULT 3857, " +
                    "tileSize INTEGER, minZoom INTEGER, maxZoom INTEGER, builtIn INTEGER, restricted INTEGER DEFAULT 0, shown INTEGER DEFAULT 0, " +
                    "className TEXT, path TEXT, extra TEXT)"
        )
        for (cls in builtInLayerClasses()) {
            val layer = cls.getDeclaredConstructor().newInstance() as TiledMapLayer
            val name = if (layer.nameResId != -1) appContext.getString(layer.nameResId) else cls.simpleName
            db.insert("layers", null, layerValues(cls.name, name, layer, true))
        }
    }

    private fun layerValues(key: String, name: String, layer: TiledMapLayer, builtIn: Boolean) = ContentValues().apply {
        put("key", key)
        put("className", layer.javaClass.name)
        put("name", name)
        put("overlay", if (layer.isOverlay) 1 else 0)
        put("tileSize", layer.tileSize)
        put("minZoom", layer.minZoomLevel)
        put("maxZoom", layer.maxZoomLevel)
        put("builtIn", if (builtIn) 1 else 0)
        put("restricted", if (layer.boundingBox != null) 1 else 0)
        put("srid", layer.srid)
    }

    /**
     * Stores [layer], set up from [path] (with the settings [extra]), as a layer the user added,
     * under its cache folder; one stored before under that folder stays as it is.
     *
     * @return the stored layer
     */
    fun addUserLayer(layer: TiledMapLayer, path: String?, extra: LayerExtra?): LayerInfo? {
        writableDatabase.insertWithOnConflict("layers", null, layerValues(layer.cacheName, layer.name, layer, false).apply {
            put("path", path)
            put("extra", extra?.toJson())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        return getLayerInfos("key=?", arrayOf(layer.cacheName)).firstOrNull()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** The layers matching an SQL selection on the layers table (null: all), in name order. */
    fun getLayerInfos(selection: String?, args: Array<String>?): List<LayerInfo> = query(selection, args, "name")

    private fun query(selection: String?, args: Array<String>?, orderBy: String): List<LayerInfo> =
        readableDatabase.query("layers", null, selection, args, null, null, orderBy).use { c ->
            val list = ArrayList<LayerInfo>()
            while (c.moveToNext()) list.add(c.toLayerInfo())
            list
        }

    fun getLayerInfo(id: Long): LayerInfo? = getLayerInfos("_id=?", arrayOf(id.toString())).firstOrNull()

    /** The layer made by the class [className]. */
    fun findLayerInfo(className: String): LayerInfo? = getLayerInfos("key=?", arrayOf(className)).firstOrNull()

    /** The base maps shown before, the most recent first; [hideRestricted]: without restricted ones. */
    fun getActiveMapLayers(hideRestricted: Boolean) = query(filter(false, hideRestricted, false) + " AND shown>0", null, "shown DESC")

    /** The base maps; [includeHidden]: also those the user hid. */
    fun getMapLayers(hideRestricted: Boolean, includeHidden: Boolean) = getLayerInfos(filter(false, hideRestricted, includeHidden), null)

    /** The overlays shown before, the most recent first. */
    fun getActiveOverlays(hideRestricted: Boolean) = query(filter(true, hideRestricted, false) + " AND shown>0", null, "shown DESC")

    /** The overlays; with [baseLayerId], those with the coordinate system and tile size of that base map. */
    fun getOverlays(hideRestricted: Boolean, includeHidden: Boolean, baseLayerId: Long?): List<LayerInfo> {
        val base = baseLayerId?.let { getLayerInfo(it) }
            ?: return getLayerInfos(filter(true, hideRestricted, includeHidden), null)
        return getLayerInfos(filter(true, hideRestricted, includeHidden) + " AND srid=? AND tileSize=?",
            arrayOf(base.srid.toString(), base.tileSize.toString()))
    }

    /** The layers the user added (not built in). */
    fun getUserLayers() = getLayerInfos("builtIn=0", null)

    private fun filter(overlay: Boolean, hideRestricted: Boolean, includeHidden: Boolean) =
        "overlay=${if (overlay) 1 else 0}" + (if (hideRestricted) " AND restricted=0" else "") + (if (includeHidden) "" else " AND hidden=0")

    /** Notes that the layer is shown on the map now, which makes it active. */
    fun setLayerShown(id: Long) {
        writableDatabase.update("layers", ContentValues().apply { put("shown", System.currentTimeMillis()) }, "_id=?", arrayOf(id.toString()))
    }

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
            (Class.forName(info.className!!).getDeclaredConstructor().newInstance() as TiledMapLayer).apply {
                if (!info.isBuiltIn) initLayer(ctx, userLayerConfig(ctx, info), null)
                name = info.name
                setLayerId(info.id)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }

    /** How the user layer [info] is set up: a WMS layer from its settings, the others from their path. */
    private fun userLayerConfig(ctx: Context, info: LayerInfo): TiledMapLayer.InitConfig {
        val cacheFolder = CacheDirProvider.getCacheRoot(ctx).path
        return CustomWMSTiledMapLayer.WmsExtra.fromJson(info.extra)?.let {
            CustomWMSTiledMapLayer.WmsInitConfig(it, info.name, info.key!!, cacheFolder, info.minZoom, info.maxZoom, info.tileSize)
        } ?: TiledMapLayer.InitConfig(info.path, info.name, info.key, cacheFolder, info.minZoom, info.maxZoom, info.tileSize, true, true)
    }

    private fun Cursor.toLayerInfo() = LayerInfo(
        getLong(getColumnIndexOrThrow("_id")),
        getString(getColumnIndexOrThrow("key")),
        getString(getColumnIndexOrThrow("name")),
        getInt(getColumnIndexOrThrow("overlay")) == 1,
        getInt(getColumnIndexOrThrow("minZoom")),
        getInt(getColumnIndexOrThrow("maxZoom")),
        getInt(getColumnIndexOrThrow("tileSize")),
        getInt(getColumnIndexOrThrow("builtIn")) == 1,
        getInt(getColumnIndexOrThrow("srid")),
        getString(getColumnIndexOrThrow("className")),
        getString(getColumnIndexOrThrow("path")),
        getString(getColumnIndexOrThrow("extra"))
    )

    companion object : SingletonHolder<LayerManager, Context>(::LayerManager) {
        private val DEFAULT_BASE_LAYER = SwissGeoLayerBase.SwissTopoMapsLayer::class.java.name

        /** The built-in layers: the concrete layer classes nested in these bases. */
        private fun builtInLayerClasses() = listOf(SwissGeoLayerBase::class.java, SwissWMTSGeoOverlayBase::class.java, SwissWMSGeoOverlayBase::class.java).flatMap { base ->
            base.declaredClasses.filter {
                BaseTiledMapLayer::class.java.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers)
            }
        }
    }
}
