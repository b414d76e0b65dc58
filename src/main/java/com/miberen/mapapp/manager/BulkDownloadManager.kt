/*
 * Keeps one SQLite row per cached map area and turns rows into CachedMapInfo objects, which can
 * also be passed on as Parcelables. A new area is stored with addCachedMapInfo, its counts and
 * status are refreshed with updateCachedMapInfo, and single columns are set with update. Both
 * addCachedMapInfo and updateCachedMapInfo fill the shared columns through putState, which also
 * works out the tile folder and image extension from the layer. Every insert, update and delete
 * ends in notifyChanged, so the one registered listener hears the affected id. getIntersectingIds
 * compares stored areas to find other records whose tiles lie in the same folder and overlap.
 */
package com.miberen.mapapp.manager

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.ItemChangeListener
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84
import data.SelectableItem
import java.io.File

/**
 * The cached maps ("bulk downloads", bulkdownloads.db): for each, the layer, the bounding box and
 * zoom levels cached, where the tiles are, and how many tiles and bytes are there. An
 * [ItemChangeListener] hears of every change.
 */
class BulkDownloadManager private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "bulkdownloads.db", null, 1) {

    /**
     * Only one listener is held; setting another replaces it, and null silences all notifications.
     */
    private var itemChangeListener: ItemChangeListener? = null

    /**
     * One cached map. The tiles are the files [localPath]/z/x/y[imgExt][suffix] of the zoom levels
     * [minZoom]..[maxZoom] over [bbox]; [type] is what was cached: "bbox", "track_min" or
     * "route_min" (along the track or route [itemId]).
     */
    class CachedMapInfo private constructor(
        override var id: Long,
        val time: Long,
        val name: String?,
        val description: String?,
        val statusText: String?,
        val errorText: String?,
        val layerId: Long,
        val className: String?,
        val bbox: BBox84?,
        val minZoom: Int,
        val maxZoom: Int,
        val tileScale: Float,
        val tileSize: Int,
        val size: Long,
        val numTotal: Long,
        val numDownloaded: Long,
        val numExisting: Long,
        val type: String,
        val itemId: Long,
        val localPath: String?,
        val imgExt: String,
        val suffix: String?
    ) : SelectableItem, Parcelable {

        /**
         * An area not stored yet, to be cached from the layer [layerId] (class [className]), as the
         * progress screen gets it ("toStart_blDlInfo").
         */
        constructor(layerId: Long, className: String, bbox: BBox84, minZoom: Int, maxZoom: Int, tileScale: Float) : this(
            -1, 0, null, null, null, null, layerId, className, bbox, minZoom, maxZoom, tileScale, 0, 0, 0, 0, 0, "bbox",
            -1, null, "", null
        )

        /**
         * Reads a row by column name, so the names must match the table made in onCreate; the
         * bounding box is always built from the four edge columns, never left null.
         */
        internal constructor(c: Cursor) : this(
            c.getLong(c.getColumnIndexOrThrow("_id")),
            c.getLong(c.getColumnIndexOrThrow("time")),
            c.getString(c.getColumnIndexOrThrow("name")),
            c.getString(c.getColumnIndexOrThrow("description")),
            c.getString(c.getColumnIndexOrThrow("status")),
            c.getString(c.getColumnIndexOrThrow("error")),
            c.getLong(c.getColumnIndexOrThrow("layerId")),
            c.getString(c.getColumnIndexOrThrow("className")),
            BBox84(
                c.getDouble(c.getColumnIndexOrThrow("north")), c.getDouble(c.getColumnIndexOrThrow("east")),
                c.getDouble(c.getColumnIndexOrThrow("south")), c.getDouble(c.getColumnIndexOrThrow("west"))
            ),
            c.getInt(c.getColumnIndexOrThrow("minZoom")),
            c.getInt(c.getColumnIndexOrThrow("maxZoom")),
            c.getFloat(c.getColumnIndexOrThrow("tileScale")),
            c.getInt(c.getColumnIndexOrThrow("tileSize")),
            c.getLong(c.getColumnIndexOrThrow("size")),
            c.getLong(c.getColumnIndexOrThrow("numTotal")),
            c.getLong(c.getColumnIndexOrThrow("numDownloaded")),
            c.getLong(c.getColumnIndexOrThrow("numExisting")),
            c.getString(c.getColumnIndexOrThrow("type")),
            c.getLong(c.getColumnIndexOrThrow("itemId")),
            c.getString(c.getColumnIndexOrThrow("localPath")),
            c.getString(c.getColumnIndexOrThrow("imgExt")),
            c.getString(c.getColumnIndexOrThrow("suffix"))
        )

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other shifts every later value. type and imgExt are read as non-null because
         * they come from non-null properties.
         */
        private constructor(p: Parcel) : this(
            p.readLong(), p.readLong(), p.readString(), p.readString(), p.readString(), p.readString(),
            p.readLong(), p.readString(), p.readParcelable(BBox84::class.java.classLoader), p.readInt(), p.readInt(),
            p.readFloat(), p.readInt(), p.readLong(), p.readLong(), p.readLong(), p.readLong(), p.readString()!!,
            p.readLong(), p.readString(), p.readString()!!, p.readString()
        )

        /**
         * The order of these writes is the wire format that the Parcel constructor reads back,
         * field by field.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeLong(time)
            dest.writeString(name)
            dest.writeString(description)
            dest.writeString(statusText)
            dest.writeString(errorText)
            dest.writeLong(layerId)
            dest.writeString(className)
            dest.writeParcelable(bbox, flags)
            dest.writeInt(minZoom)
            dest.writeInt(maxZoom)
            dest.writeFloat(tileScale)
            dest.writeInt(tileSize)
            dest.writeLong(size)
            dest.writeLong(numTotal)
            dest.writeLong(numDownloaded)
            dest.writeLong(numExisting)
            dest.writeString(type)
            dest.writeLong(itemId)
            dest.writeString(localPath)
            dest.writeString(imgExt)
            dest.writeString(suffix)
        }

        override fun describeContents() = 0

        /**
         * A companion object named CREATOR gives the class the static CREATOR field that the
         * Parcelable machinery looks up.
         */
        companion object CREATOR : Parcelable.Creator<CachedMapInfo> {
            override fun createFromParcel(source: Parcel) = CachedMapInfo(source)

            override fun newArray(size: Int) = arrayOfNulls<CachedMapInfo>(size)
        }
    }

    /**
     * The defaults of type ('bbox') and itemId (-1) match the default arguments of
     * addCachedMapInfo, so rows inserted without those columns read the same way.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, name TEXT, " +
                    "description TEXT, status TEXT, error TEXT, layerId INTEGER, className TEXT, " +
                    "north REAL, east REAL, south REAL, west REAL, minZoom INTEGER, maxZoom INTEGER, " +
                    "tileScale REAL, tileSize INTEGER, size INTEGER, numTotal INTEGER, numDownloaded INTEGER, " +
                    "numExisting INTEGER, numFailed INTEGER, type TEXT DEFAULT 'bbox', itemId INTEGER DEFAULT -1, " +
                    "localPath TEXT, imgExt TEXT, suffix TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Replaces any earlier listener; pass null to stop notifications.
     */
    fun setItemChangeListener(listener: ItemChangeListener?) {
        itemChangeListener = listener
    }

    /** All cached maps, the newest first. */
    fun getCachedMaps(): ArrayList<CachedMapInfo> =
        readableDatabase.query(TABLE, null, null, null, null, null, "time DESC").use { c ->
            val list = ArrayList<CachedMapInfo>()
            // A new cursor stands before its first row, so moveToNext visits every row; use closes
            // the cursor when the block ends.
            while (c.moveToNext()) list.add(CachedMapInfo(c))
            list
        }

    /**
     * Null when no row has this id.
     */
    fun getCachedMapInfo(id: Long): CachedMapInfo? =
        readableDatabase.query(TABLE, null, "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) CachedMapInfo(c) else null
        }

    /**
     * Adds a cached map of [layer] (its tiles under the cache root of [ctx]) over [bbox] at the zoom
     * levels [minZoom]..[maxZoom], with the tile counts and [size] (bytes on disk) known so far;
     * [type] and [itemId] as in [CachedMapInfo]. Returns its id.
     */
    fun addCachedMapInfo(
        ctx: Context, name: String?, statusText: String?, layer: TiledMapLayer, bbox: BBox84,
        minZoom: Int, maxZoom: Int, tileScale: Float, numTotal: Long = 0, numDownloaded: Long = 0,
        numExisting: Long = 0, numFailed: Long = 0, size: Long = 0, type: String = "bbox", itemId: Long = -1
    ): Long {
        // The catalogue key of a built-in layer is its class name, so only such layers are found
        // here; for a layer the user added, the key is its cache folder, so no row matches and
        // layerId falls back to -1.
        val layerInfo = LayerManager.getInstance(ctx).getLayerInfos("key=?", arrayOf(layer.javaClass.name)).firstOrNull()
        val cv = ContentValues().apply {
            put("time", System.currentTimeMillis())
            put("name", name)
            // The layer's display name is kept as the description, while name is the caller's
            // label.
            put("description", layer.name)
            put("layerId", layerInfo?.id ?: -1L)
            put("className", layer.javaClass.name)
            put("north", bbox.north)
            put("east", bbox.east)
            put("south", bbox.south)
            put("west", bbox.west)
            put("tileScale", tileScale)
            // The tile size is taken from the layer at creation time and is not changed later by
            // updateCachedMapInfo.
            put("tileSize", layer.tileSize)
            put("type", type)
            put("itemId", itemId)
        }
        // Adds the status, zoom, count, size, folder and extension columns, the same way
        // updateCachedMapInfo does.
        putState(ctx, cv, statusText, layer, minZoom, maxZoom, numTotal, numDownloaded, numExisting, numFailed, size)
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the listener
        // is told the returned value in either case.
        val id = writableDatabase.insert(TABLE, null, cv)
        notifyChanged(id)
        return id
    }

    /**
     * Sets the zoom levels, tile counts, [size] and status of the cached map [id] after a run over
     * [layer].
     */
    fun updateCachedMapInfo(
        ctx: Context, id: Long, statusText: String?, layer: TiledMapLayer, minZoom: Int, maxZoom: Int,
        numTotal: Long, numDownloaded: Long, numExisting: Long, numFailed: Long, size: Long
    ) {
        val cv = ContentValues()
        // Only the columns set by putState change; time, name, bounding box, layer and type keep
        // their stored values.
        putState(ctx, cv, statusText, layer, minZoom, maxZoom, numTotal, numDownloaded, numExisting, numFailed, size)
        writableDatabase.update(TABLE, cv, "_id=?", arrayOf(id.toString()))
        notifyChanged(id)
    }

    private fun putState(
        ctx: Context, cv: ContentValues, statusText: String?, layer: TiledMapLayer, minZoom: Int, maxZoom: Int,
        numTotal: Long, numDownloaded: Long, numExisting: Long, numFailed: Long, size: Long
    ) {
        cv.put("status", statusText)
        cv.put("minZoom", minZoom)
        cv.put("maxZoom", maxZoom)
        cv.put("numTotal", numTotal)
        cv.put("numDownloaded", numDownloaded)
        cv.put("numExisting", numExisting)
        cv.put("numFailed", numFailed)
        cv.put("size", size)
        // The folder is rebuilt from the current cache root and the layer's cache name on every
        // add and update, so it follows a moved cache root on the next update.
        cv.put("localPath", File(CacheDirProvider.getCacheRoot(ctx), layer.cacheName).absolutePath)
        cv.put("imgExt", layer.imgFileExt)
    }

    /** Sets the given columns (e.g. "name") of the cached map [id]. */
    fun update(id: Long, cv: ContentValues) {
        // The keys of cv must be column names of the table; any column can be overwritten, and the
        // listener is told afterwards.
        writableDatabase.update(TABLE, cv, "_id=?", arrayOf(id.toString()))
        notifyChanged(id)
    }

    /** Removes the record of the cached map [id]; its tiles stay. */
    fun removeCachedMapInfo(id: Long) {
        // The listener hears the id of the row that was just deleted, so it can no longer be
        // looked up.
        writableDatabase.delete(TABLE, "_id=?", arrayOf(id.toString()))
        notifyChanged(id)
    }

    /**
     * The other cached maps that share tiles with [id]: in the same folder, with an overlapping
     * bounding box and zoom levels; null when [id] is unknown.
     */
    fun getIntersectingIds(id: Long): LongArray? {
        // Returns null when no record has this id.
        val info = getCachedMapInfo(id) ?: return null
        val box = info.bbox ?: return null
        // The bound values are crossed on purpose: the other record's north is compared with this
        // south, its south with this north, and the same is done for east/west and for the zoom
        // ends. This is the usual test that two ranges overlap.
        val args = arrayOf(
            id.toString(), info.localPath ?: "", box.south.toString(), box.north.toString(), box.west.toString(),
            box.east.toString(), info.maxZoom.toString(), info.minZoom.toString()
        )
        // Example: this area spans 46..47 north and zoom 10..14, and another record in the same
        // folder spans 46.5..48 and zoom 12..16. Then 48>=46, 46.5<=47, 12<=14 and 16>=10 all
        // hold, so the other record's id is returned.
        return readableDatabase.query(
            TABLE, arrayOf("_id"),
            "_id<>? AND localPath=? AND north>=? AND south<=? AND east>=? AND west<=? AND minZoom<=? AND maxZoom>=?",
            args, null, null, null
        ).use { c ->
            val ids = ArrayList<Long>()
            // Column 0 is _id, the only column requested.
            while (c.moveToNext()) ids.add(c.getLong(0))
            ids.toLongArray()
        }
    }

    /**
     * Reports one id per call as a bulk download change; nothing happens while no listener is set.
     */
    private fun notifyChanged(id: Long) {
        itemChangeListener?.onItemsChanged(ItemChangeListener.Type.BLK_DOWNLOAD, longArrayOf(id))
    }

    /**
     * The constructor is private, so instances come only through this holder, which is given the
     * constructor reference.
     */
    companion object : SingletonHolder<BulkDownloadManager, Context>(::BulkDownloadManager) {
        private const val TABLE = "bulkdownloads"
    }
}
