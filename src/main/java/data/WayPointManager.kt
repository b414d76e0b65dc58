package data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.coords.LogUtil
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.CacheActionListeners
import com.miberen.mapapp.CacheActionListener.CacheActionType
import com.miberen.mapapp.ListenerRegistry
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.WayPoint
import java.io.File
import java.util.Locale

/**
 * The waypoint store (SQLite "waypoints.db"): waypoints with their favourite ([WayPoint.visited])
 * and pinned ([WayPoint.readOnly]) flags, and the photos of each waypoint (copied into the app's
 * "photos" folder). Folders are rows of itemType 1 (read with [WayPoint.isVisible] set); a
 * waypoint's folder is its parentId (-1: none). Listeners hear of inserts, changes and deletions.
 */
class WayPointManager private constructor(ctx: Context) : ListenerRegistry {

    private val context: Context = ctx.applicationContext

    val database: SQLiteDatabase = DbHelper(context).writableDatabase

    private val listeners = CacheActionListeners(CacheActionType.WAYPOINT)

    /** A photo of a waypoint: the path of its file. */
    class PhotoInfo(val id: Long, val path: String)

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "waypoints.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, " +
                    "lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, alt DOUBLE, hasAlt INTEGER DEFAULT 0, time INTEGER, " +
                    "zoom INTEGER DEFAULT -1, icon INTEGER DEFAULT 0, visited INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, " +
                    "itemType INTEGER DEFAULT 0, parentId INTEGER DEFAULT -1, created INTEGER, modified INTEGER);")
            db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, wp_id INTEGER NOT NULL, path TEXT NOT NULL);")
            db.execSQL("CREATE INDEX photos_wp_ids ON photos(wp_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override fun addListener(listener: CacheActionListener) = listeners.addListener(listener)

    override fun removeListener(listener: CacheActionListener) = listeners.removeListener(listener)

    /**
     * Stores [wp] as a new waypoint. A photo file set as "wp_photo_file" data (e.g. by an import)
     * is copied into the photo folder and stored with it.
     *
     * @param notifyListeners Tell the listeners about the new waypoint.
     * @return The new id, or -1.
     */
    fun insertWayPoint(wp: WayPoint, notifyListeners: Boolean): Long {
        val now = System.currentTimeMillis()
        val values = toValues(wp)
        values.put("created", now)
        values.put("modified", now)
        val id = database.insert("waypoints", "name", values)
        if (id == -1L) return -1
        wp.id = id
        (wp.getData("wp_photo_file") as? File)?.let { if (it.exists()) updatePhoto(id, it, notifyListeners) }
        if (notifyListeners) listeners.notifyListeners(false, longArrayOf(id))
        return id
    }

    fun getWayPoint(id: Long): WayPoint? = queryWayPoints("_id=?", arrayOf(id.toString()), null, null).firstOrNull()

    /** The waypoints with the given [ids] (all waypoints when null), in id order. */
    fun getWayPoints(ids: LongArray? = null): List<WayPoint> {
        if (ids == null) return queryWayPoints("itemType=?", arrayOf("0"), "_id", null)
        if (ids.isEmpty()) return emptyList()
        val sel = ids.joinToString(", ", "_id IN (", ")") { "?" }
        return queryWayPoints(sel, Array(ids.size) { ids[it].toString() }, "_id", null)
    }

    fun queryWayPoints(selection: String?, selectionArgs: Array<out String>?, orderBy: String?, limit: String?): List<WayPoint> {
        val result = ArrayList<WayPoint>()
        database.query("waypoints", COLUMNS, selection, selectionArgs, null, null, orderBy, limit).use { c ->
            while (c.moveToNext()) result.add(read(c))
        }
        return result
    }

    /** Writes all fields of [wp] (by its id). */
    fun updateWayPoint(wp: WayPoint): Boolean {
        val values = toValues(wp)
        values.put("modified", System.currentTimeMillis())
        return updateWayPointValues(wp.id, values)
    }

    /** Writes the given columns of waypoint [id]. */
    fun updateWayPointValues(id: Long, values: ContentValues): Boolean {
        val changed = database.update("waypoints", values, "_id=?", arrayOf(id.toString())) > 0
        if (changed) listeners.notifyListeners(false, longArrayOf(id))
        return changed
    }

    /** Writes the pinned flag ([WayPoint.readOnly]) of [wp]. */
    fun updatePinned(wp: WayPoint): Boolean {
        val values = ContentValues()
        values.put("pinned", if (wp.readOnly) 1 else 0)
        return updateWayPointValues(wp.id, values)
    }

    /** Un-pins all waypoints. */
    fun clearPinned() {
        val ids = ArrayList<Long>()
        database.query("waypoints", arrayOf("_id"), "pinned=?", arrayOf("1"), null, null, null).use { c ->
            while (c.moveToNext()) ids.add(c.getLong(0))
        }
        if (ids.isEmpty()) return
        val values = ContentValues()
        values.put("pinned", 0)
        database.update("waypoints", values, "pinned=?", arrayOf("1"))
        listeners.notifyListeners(false, ids.toLongArray())
    }

    /** Deletes waypoint [id] with its photos. */
    fun deleteWayPoint(id: Long): Boolean {
        deletePhoto(id)
        val deleted = database.delete("waypoints", "_id=?", arrayOf(id.toString())) > 0
        if (deleted) listeners.notifyListeners(true, longArrayOf(id))
        return deleted
    }

    fun countWayPoints(): Long = database.compileStatement("SELECT COUNT(_id) FROM waypoints WHERE itemType=0").use { it.simpleQueryForLong() }

    /** The number of pinned waypoints. */
    fun countPinned(): Long = database.compileStatement("SELECT COUNT(_id) FROM waypoints WHERE pinned=1").use { it.simpleQueryForLong() }

    /**
     * "[baseName] n" with the smallest n from 1 that no waypoint is named (compared
     * case-insensitively).
     */
    fun createUniqueName(baseName: String): String {
        val names = HashSet<String>()
        database.query("waypoints", arrayOf("name"), "name LIKE ?", arrayOf("$baseName%"), null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { names.add(it.trim().lowercase(Locale.ROOT)) }
        }
        var n = 1
        while (names.contains("$baseName $n".lowercase(Locale.ROOT))) n++
        return "$baseName $n"
    }

    fun getPhotos(id: Long): List<PhotoInfo> {
        val result = ArrayList<PhotoInfo>()
        database.query("photos", arrayOf("_id", "path"), "wp_id=?", arrayOf(id.toString()), null, null, "_id").use { c ->
            while (c.moveToNext()) result.add(PhotoInfo(c.getLong(0), c.getString(1)))
        }
        return result
    }

    /**
     * Makes a copy of [file] in the photo folder the photo of waypoint [id], in place of the one
     * it had.
     */
    fun updatePhoto(id: Long, file: File): Boolean = updatePhoto(id, file, true)

    private fun updatePhoto(id: Long, file: File, notify: Boolean): Boolean {
        val dir = File(context.filesDir, "photos")
        dir.mkdirs()
        val copy = File(dir, "${id}_${file.name}")
        return try {
            if (file.canonicalPath != copy.canonicalPath) file.copyTo(copy, true)
            deletePhotoRows(id, copy.path)
            val values = ContentValues()
            values.put("wp_id", id)
            values.put("path", copy.path)
            database.insert("photos", "path", values)
            if (notify) listeners.notifyListeners(false, longArrayOf(id))
            true
        } catch (e: Exception) {
            LogUtil.logException(e)
            false
        }
    }

    /** Deletes the photos of waypoint [id], files and rows. */
    fun deletePhoto(id: Long) {
        deletePhotoRows(id, null)
    }

    /** Deletes the photo rows and files of waypoint [id], but not the file [keep]. */
    private fun deletePhotoRows(id: Long, keep: String?) {
        for (p in getPhotos(id)) {
            if (p.path != keep) File(p.path).delete()
        }
        database.delete("photos", "wp_id=?", arrayOf(id.toString()))
    }

    private fun toValues(wp: WayPoint): ContentValues {
        val v = ContentValues()
        v.put("name", wp.name)
        v.put("desc", wp.note)
        v.put("lat", wp.latitude)
        v.put("lon", wp.longitude)
        v.put("alt", wp.location.altitude)
        v.put("hasAlt", if (wp.hasAltitude) 1 else 0)
        v.put("time", wp.time)
        v.put("zoom", wp.zoomLevel)
        v.put("icon", wp.index)
        v.put("visited", if (wp.visited) 1 else 0)
        v.put("pinned", if (wp.readOnly) 1 else 0)
        return v
    }

    private fun read(c: Cursor): WayPoint {
        val wp = WayPoint(
            c.getLong(0), c.getString(1) ?: "", c.getDouble(3), c.getDouble(4), c.getDouble(5),
            c.getInt(6) > 0, c.getLong(7), c.getInt(8)
        )
        wp.note = c.getString(2)
        wp.index = c.getInt(9)
        wp.visited = c.getInt(10) > 0
        wp.readOnly = c.getInt(11) > 0
        wp.created = c.getLong(12)
        wp.modified = c.getLong(13)
        // folders are the rows of itemType 1
        wp.isVisible = c.getInt(14) == 1
        return wp
    }

    companion object : SingletonHolder<WayPointManager, Context>(::WayPointManager) {
        private val COLUMNS = arrayOf("_id", "name", "desc", "lat", "lon", "alt", "hasAlt", "time", "zoom", "icon", "visited", "pinned", "created", "modified", "itemType")
    }
}
