package app.routes

import app.coords.UnitFormatter
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import app.coords.GeoCalculator
import app.coords.IntervalCodec
import app.coords.TimeFormatter
import app.export.CsvTrackExporter
import app.export.GpxWriter
import app.export.KmlTrackWriter
import app.export.KmzExporter
import app.export.TcxWriter
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.CacheActionListeners
import com.miberen.mapapp.CacheActionListener.CacheActionType
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.ListenerRegistry
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.model.TrackPoint
import db.DbItemProvider
import java.io.File
import res.CommonStrings

/**
 * The track store (SQLite "tracks.db") and the recorder the tracking service feeds: points go
 * into the active track (a row flagged active) until [saveTrack] names and closes it. Listeners
 * hear of saved, changed and deleted tracks.
 */
class TrackManager private constructor(ctx: Context) : Exporter, ListenerRegistry, DbItemProvider {

    private val context: Context = ctx.applicationContext

    val database: SQLiteDatabase = DbHelper(context).writableDatabase

    private val listeners = CacheActionListeners(CacheActionType.TRACK)

    /** The segment the next recorded point goes into; -1 until read from the active track. */
    private var segment = -1

    /** Set by [pauseRecording]: the next point starts a new segment. */
    private var newSegment = false

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "tracks.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, color TEXT, " +
                    "length DOUBLE DEFAULT 0, points INTEGER DEFAULT 0, minZoom INTEGER DEFAULT -1, maxZoom INTEGER DEFAULT -1, " +
                    "time INTEGER, active INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, saved INTEGER DEFAULT 0, " +
                    "marked INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, " +
                    "itemType INTEGER DEFAULT 0, parentId INTEGER DEFAULT -1);")
            db.execSQL("CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL, " +
                    "segment INTEGER DEFAULT 0, lat DOUBLE NOT NULL, lon DOUBLE NOT NULL, alt DOUBLE, time INTEGER, speed REAL, acc REAL);")
            db.execSQL("CREATE INDEX tp_track_ids ON trackpoints(track_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override fun addListener(listener: CacheActionListener) = listeners.addListener(listener)

    override fun removeListener(listener: CacheActionListener) = listeners.removeListener(listener)

    // ---------------------------------------------------------------------------------------
    // recording
    // ---------------------------------------------------------------------------------------

    /** The id of the track being recorded, or -1. */
    private fun activeTrackId(): Long =
        database.query("tracks", arrayOf("_id"), "active=?", arrayOf("1"), null, null, "_id DESC", "1").use { c ->
            if (c.moveToFirst()) c.getLong(0) else -1L
        }

    /**
     * Adds a recorded fix to the active track, which is created with the first point.
     *
     * @param speed Speed (m/s).
     * @param bearing Direction of movement (degrees); not stored.
     * @param altitude The altitude to store, or null for the fix's own.
     */
    @Synchronized
    fun addTrackPoint(location: Location, speed: Float, bearing: Float, altitude: Altitude?) {
        var trackId = activeTrackId()
        if (trackId == -1L) {
            val values = ContentValues()
            values.put("name", "")
            values.put("time", location.time)
            values.put("active", 1)
            trackId = database.insert("tracks", "name", values)
            segment = 0
            newSegment = false
        } else if (segment == -1) {
            segment = database.rawQuery("SELECT MAX(segment) FROM trackpoints WHERE track_id=?", arrayOf(trackId.toString())).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else 0
            }
        }
        if (newSegment) {
            segment++
            newSegment = false
        }
        val values = ContentValues()
        values.put("track_id", trackId)
        values.put("segment", segment)
        values.put("lat", location.latitude)
        values.put("lon", location.longitude)
        when {
            altitude != null -> values.put("alt", altitude.value)
            location.hasAltitude() -> values.put("alt", location.altitude)
        }
        values.put("time", location.time)
        values.put("speed", speed)
        if (location.hasAccuracy()) values.put("acc", location.accuracy)
        database.insert("trackpoints", "track_id", values)
    }

    /** The next recorded point starts a new segment of the active track. */
    @Synchronized
    fun pauseRecording() {
        newSegment = true
    }

    /**
     * Closes the active track: names it [title] (the time of its start when blank), stores
     * [notes] as its description text ([TrackInfo.color]), [category] as its activity
     * ([TrackInfo.description]) and its length and point count.
     *
     * @return The id of the saved track, or null when nothing was recorded.
     */
    @Synchronized
    fun saveTrack(title: String?, notes: String?, category: String? = null): Long? {
        val trackId = activeTrackId()
        if (trackId == -1L) return null
        val track = getTrack(trackId) ?: return null
        var length = 0.0
        track.segments.forEach { s -> s.points?.let { length += GeoCalculator().pathLength(it) } }
        val values = ContentValues()
        values.put("name", if (title.isNullOrBlank()) TimeFormatter.formatTimestamp(track.info?.time ?: System.currentTimeMillis()) else title)
        values.put("color", notes ?: "")
        values.put("description", category ?: "")
        values.put("length", length)
        values.put("points", track.getPointCount())
        values.put("active", 0)
        values.put("saved", 1)
        database.update("tracks", values, "_id=?", arrayOf(trackId.toString()))
        segment = -1
        newSegment = false
        listeners.notifyListeners(false, longArrayOf(trackId))
        return trackId
    }

    /** The latest ([IntervalCodec.Mode.MAX]) time of a point of the active track; 0 when none. */
    fun getTimestamp(mode: IntervalCodec.Mode): Long {
        val fn = when (mode) {
            IntervalCodec.Mode.MAX -> "MAX"
        }
        return database.rawQuery("SELECT $fn(time) FROM trackpoints WHERE track_id=?", arrayOf(activeTrackId().toString())).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }
    }

    // ---------------------------------------------------------------------------------------
    // queries and changes
    // ---------------------------------------------------------------------------------------

    fun getTrackInfo(id: Long): TrackInfo? = queryTracks("_id=?", arrayOf(id.toString())).firstOrNull()

    /** The infos of the tracks with the given [ids], or null when none is found. */
    fun getTracks(ids: LongArray): List<TrackInfo>? {
        if (ids.isEmpty()) return null
        val sel = ids.joinToString(", ", "_id IN (", ")") { "?" }
        return queryTracks(sel, Array(ids.size) { ids[it].toString() }).ifEmpty { null }
    }

    /** The track [id] with its segments and points. */
    fun getTrack(id: Long): Track? {
        val info = getTrackInfo(id) ?: return null
        val track = Track(info)
        var current: Track.TrackSegment? = null
        var currentIndex = -1
        database.query("trackpoints", arrayOf("segment", "lat", "lon", "alt", "time", "speed", "acc"),
            "track_id=?", arrayOf(id.toString()), null, null, "segment, _id").use { c ->
            while (c.moveToNext()) {
                if (current == null || c.getInt(0) != currentIndex) {
                    currentIndex = c.getInt(0)
                    current = Track.TrackSegment().also { track.addSegment(it) }
                }
                val p = TrackPoint(c.getDouble(2), c.getDouble(1))
                if (!c.isNull(3)) p.altitude = c.getFloat(3)
                p.time = c.getLong(4)
                if (!c.isNull(5)) p.speed = c.getFloat(5)
                if (!c.isNull(6)) p.accuracy = c.getFloat(6)
                current!!.addPoint(p)
            }
        }
        return track
    }

    /** Writes name, description, colour and the flags of [info] (by its id). */
    fun updateTrack(info: TrackInfo): Boolean {
        val values = ContentValues()
        values.put("name", info.name)
        values.put("description", info.description)
        values.put("color", info.color)
        values.put("favorite", if (info.isFavorite) 1 else 0)
        values.put("marked", if (info.isMarked) 1 else 0)
        values.put("locked", if (info.isLocked) 1 else 0)
        values.put("hidden", if (info.isHidden) 1 else 0)
        val changed = database.update("tracks", values, "_id=?", arrayOf(info.id.toString())) > 0
        if (changed) listeners.notifyListeners(false, longArrayOf(info.id))
        return changed
    }

    /** Deletes the tracks with the given [ids] and their points. */
    fun deleteTracks(ids: LongArray) {
        database.beginTransaction()
        try {
            for (id in ids) {
                val args = arrayOf(id.toString())
                database.delete("trackpoints", "track_id=?", args)
                database.delete("tracks", "_id=?", args)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        listeners.notifyListeners(true, ids)
    }

    /** The activities given to tracks so far ([TrackInfo.description]), sorted. */
    fun getActivities(): List<String> {
        val result = ArrayList<String>()
        database.query(true, "tracks", arrayOf("description"), "description IS NOT NULL AND description != ''", null, null, null, "description", null).use { c ->
            while (c.moveToNext()) result.add(c.getString(0))
        }
        return result
    }

    /** The track folders. */
    override fun getItems(): List<MapItem> {
        val result = ArrayList<MapItem>()
        database.query("tracks", arrayOf("_id", "name"), "itemType=?", arrayOf("1"), null, null, "name").use { c ->
            while (c.moveToNext()) result.add(MapItem(c.getLong(0), c.getString(1), true))
        }
        return result
    }

    /** The tracks (not folders) that match [selection] with [args], by id. */
    fun queryTracks(selection: String, args: Array<String>): List<TrackInfo> {
        val result = ArrayList<TrackInfo>()
        database.query("tracks", COLUMNS, "$selection AND itemType=0", args, null, null, "_id").use { c ->
            while (c.moveToNext()) result.add(read(c))
        }
        return result
    }

    private fun read(c: Cursor): TrackInfo {
        val info = TrackInfo(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getString(3), c.getDouble(4),
            c.getInt(5), c.getInt(6), c.getInt(7), c.getLong(8))
        info.isActive = c.getInt(9) > 0
        info.isFavorite = c.getInt(10) > 0
        info.isSaved = c.getInt(11) > 0
        info.isMarked = c.getInt(12) > 0
        info.isLocked = c.getInt(13) > 0
        info.isHidden = c.getInt(14) > 0
        info.putData("duration", c.getLong(15))
        return info
    }

    /**
     * Writes the tracks [ids] as GPX, KML, KMZ, TCX or CSV.
     */
    override fun export(ctx: Context, format: ExportFormat, toDir: File, baseName: String?, ids: LongArray): File? {
        val tracks = ids.toList().mapNotNull { getTrack(it) }
        if (tracks.isEmpty()) return null
        val fileName = baseName?.let { ExportShareHelper.withExtension(it, format) }
            ?: ExportShareHelper.buildFileName(format, ctx.getString(CommonStrings.tracksLabel), ctx.getString(ResourceIdsF.tracksItemName), tracks.mapNotNull { it.info })
        val file = File(toDir, fileName)
        when (format) {
            ExportFormat.GPX -> GpxWriter(ctx.getString(StringIds.gpx_creator)).write(ctx, file, emptyList(), tracks, emptyList())
            ExportFormat.TCX -> TcxWriter().write(ctx, file, emptyList(), tracks, emptyList())
            ExportFormat.KML -> KmlTrackWriter().export(ctx, file, tracks)
            ExportFormat.KMZ -> object : KmzExporter(KmlTrackWriter()) {}.export(ctx, file, tracks)
            ExportFormat.CSV -> CsvTrackExporter().export(ctx, file, tracks)
            else -> throw IllegalArgumentException(ctx.getString(CommonStrings.unsupported_format))
        }
        return file
    }

    /** Whether distances are shown in another unit than metres (UnitFormatter's unit type). */
    fun isAlternateUnit() = UnitFormatter.unitType != 1

    companion object : SingletonHolder<TrackManager, Context>(::TrackManager) {
        private val COLUMNS = arrayOf("_id", "name", "description", "color", "length", "points", "minZoom", "maxZoom", "time",
            "active", "favorite", "saved", "marked", "locked", "hidden",
            // the time from the first to the last point, for the track list's rows
            "(SELECT IFNULL(MAX(time) - MIN(time), 0) FROM trackpoints WHERE track_id=tracks._id)")
    }
}
