/*
 * Stores routes, route folders and their geometry in a local SQLite database and moves them
 * between that database and GPX, KML, KMZ, TCX, JSON and waypoint files. The singleton opens the
 * database once through RouteDbHelper, and every read and write goes through that one handle. Each
 * write keeps a routes row together with its routepoints, routecontour and instructions rows,
 * linked by route_id, inside one transaction. Reads rebuild RouteInfo, AGeoPoint and
 * RouteInstruction objects from cursors, and export turns them back into Route objects for a
 * FormatWriter. Registered CacheActionListeners are told about changed ids, but only updateRow
 * does so.
 */
package app.routes

import geo.AltitudePoint
import geo.Route
import app.model.RouteInfo
import com.miberen.mapapp.model.TrackPoint
import com.miberen.mapapp.StringIds
import app.coords.CoordFormat
import app.coords.GeoCalculator
import app.coords.IntervalCodec
import app.coords.LineSimplifier
import app.coords.LogUtil
import formats.FormatWriter
import app.export.GpxParser
import app.export.GpxWriter
import app.export.KmlParser
import app.export.KmlWriter
import app.export.KmzParser
import app.export.KmzWriter
import app.export.StreamImporter
import app.export.StreamWayPointImporter
import app.export.TcxParser
import app.export.TrackRecorder
import app.export.ZipWayPointImporter
import app.export.ImportListener
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.Exporter
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ListenerRegistry
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.RouteInstruction
import res.CommonStrings
import json.RouteJsonSource
import serialization.JsonRouteBuilder
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * The constructor is private and is handed to SingletonHolder as a reference, so instances are
 * made through the companion object. Import builds its parser from ExportFormat, and export builds
 * its FormatWriter the same way.
 */
class RouteRepository private constructor(ctx: Context) : Exporter, ListenerRegistry, RouteJsonSource {

    /**
     * Comes from RouteJsonSource and is opened once in init. Every method here shares this one
     * handle, including the nested transactions that deleteRoutes opens.
     */
    override val database: SQLiteDatabase

    /**
     * The application context is kept here so that this long-lived object does not hold on to
     * whatever Context was passed to the constructor. It is used for string resources in
     * duplicateRoute and buildFileName.
     */
    private val context: Context = ctx.applicationContext

    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyListeners.
     */
    private val listeners = ArrayList<CacheActionListener>()

    /**
     * Opens routes.db at schema version 10. The version passed here must match the highest step in
     * onUpgrade, or new steps will never run on existing installs.
     */
    class RouteDbHelper(context: Context) : SQLiteOpenHelper(context, "routes.db", null, 10) {

        companion object

        // Shared by onCreate and the version 5 upgrade, so fresh and upgraded databases get the
        // same index on routepoints.route_id. Every per-route point lookup filters on that column.
        private val routeIndexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        // Creates all four tables with every column that onUpgrade adds over time, so a new
        // install starts directly in the version 10 shape and onUpgrade never runs for it. A
        // SQLException here is only logged.
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT," +
                        "activity TEXT," +
                        "desc TEXT," +
                        "icon INTEGER," +
                        "distance DOUBLE," +
                        "points INTEGER," +
                        "time INTEGER," +
                        "elev INTEGER DEFAULT 0," +
                        "src INTEGER DEFAULT 0," +
                        "rtime INTEGER," +
                        "bbox TEXT," +
                        "vehicle TEXT," +
                        "ascend DOUBLE," +
                        "descend DOUBLE," +
                        "imported INTEGER," +
                        "type INTEGER DEFAULT 0," +
                        "provider TEXT," +
                        "itemType INTEGER DEFAULT 0," +
                        "parentId INTEGER DEFAULT -1," +
                        "global_id INTEGER DEFAULT -1);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE," +
                        "label TEXT);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE);")
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "txt TEXT," +
                        "distance DOUBLE," +
                        "rtime INTEGER," +
                        "interval TEXT," +
                        "sign INTEGER DEFAULT 0," +
                        "exit_no INTEGER," +
                        "turn_angle DOUBLE);")
                // The index is created last because it refers to the routepoints table created
                // above.
                db.execSQL(routeIndexSql)
            } catch (e: SQLException) {
                LogUtil.logExceptionTagged(e)
            }
        }

        // Each step is guarded by oldVersion < n && newVersion >= n, so the steps run in ascending
        // order and only the ones needed run. For example, upgrading from 3 to 10 runs steps 4
        // through 10 in turn. A step that throws stops the upgrade, except steps 7 and 8.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version 2 adds the label column that readPoint and insertRoute use for named points.
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE);")
            }
            if (oldVersion < 4 && newVersion >= 4) {
                LogUtil.log("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    var sql = StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("itemType")
                            .append(" INTEGER DEFAULT 0;")
                            .toString()
                    db.execSQL(sql)

                    sql = StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("parentId")
                            .append(" INTEGER DEFAULT -1;")
                            .toString()
                    db.execSQL(sql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    LogUtil.log("Upgrading route db to version 5. Creating index and adding column...")
                    LogUtil.log(routeIndexSql)
                    db.execSQL(routeIndexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    LogUtil.log("Upgrading route db to version 6. Adding column elev...")
                    db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 7 && newVersion >= 7) {
                LogUtil.log("Upgrading route db to version 7. Adding routing columns ...")
                // Unlike most other steps, steps 7 and 8 catch the exception. A failing ALTER or
                // CREATE is logged, its transaction ends without being marked successful and so
                // rolls back, and the upgrade goes on with the next step.
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 8 && newVersion >= 8) {
                LogUtil.log("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "txt TEXT," +
                            "distance DOUBLE," +
                            "rtime INTEGER," +
                            "interval TEXT," +
                            "sign INTEGER DEFAULT 0," +
                            "exit_no INTEGER," +
                            "turn_angle DOUBLE);")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                // add columns 'type' and 'provider' to routes table
                db.beginTransaction()
                try {
                    // Both columns go in one transaction, so an older database either gains both
                    // type and provider or neither.
                    db.execSQL("ALTER TABLE routes ADD COLUMN type INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN provider TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade at this moment if needed, so the first call
     * to the singleton pays for creating or migrating the schema.
     */
    init {
        val dbHelper = RouteDbHelper(context)
        database = dbHelper.writableDatabase
    }

    /**
     * Imports the first track of the specified file as a route; a waypoint file (.atlwpz, .atlwp)
     * gives a route through its waypoints.
     *
     * @return The ids of the created routes or null.
     */
    fun importRoute(ctx: Context, format: ExportFormat?, uri: Uri, name: String?,
                        listener: ImportListener?, options: ImportOptions?): LongArray? {
        // An explicit format wins. Otherwise the format is derived from the uri, and if that also
        // fails an IllegalArgumentException carries the localized "unsupported format" text.
        val exportFormat = format ?: (ExportShareHelper.formatFromUri(ctx, uri)
        ?: throw IllegalArgumentException(ctx.getString(CommonStrings.unsupported_format)))
        // Without options a default ImportOptions is used, and its simplify flag decides below
        // whether the track is thinned.
        val opts = options ?: ImportOptions()
        // TCX can be imported here, but export has no TCX writer.
        val importer: StreamImporter? = when (exportFormat) {
            ExportFormat.KML -> KmlParser()
            ExportFormat.KMZ -> KmzParser()
            ExportFormat.GPX -> GpxParser(true)
            ExportFormat.TCX -> TcxParser()
            // the waypoint files, read as TrackFileExporter reads them
            ExportFormat.MIBEREN_WAYPOINT -> ZipWayPointImporter()
            ExportFormat.JSON -> StreamWayPointImporter()
            else -> null
        }

        // For any format without an importer, such as an unknown one, nothing is read and the
        // method returns null.
        if (importer != null) {
            try {
                val recorder = TrackRecorder()
                importer.importFromUri(ctx, recorder, uri, listener)

                // Only the first track, and only its first segment, is used. Further tracks and
                // segments in the file are ignored.
                val tracks = recorder.getTracks()
                // A track with no segments, or a first segment with no points, falls through to
                // the waypoint branch, so a file holding both an empty track and waypoints still
                // yields a route.
                if (tracks.size > 0 && tracks[0].hasSegments) {
                    val trackPoints = tracks[0].segments.first().points
                    if (!trackPoints.isNullOrEmpty()) {
                        val trackName: String = name ?: ctx.getString(CommonStrings.route)
                        return insertSimplifiedTrack(trackPoints, trackName, opts.simplify)
                    }
                }
                // A file of waypoints only: the route points are its waypoints, labelled by name.
                val wps = recorder.getWaypoints()
                if (wps.isNotEmpty()) {
                    val points = wps.map { wp -> AGeoPoint(wp.geoPoint).apply { putData("label", wp.name) } }
                    // insertRoute returns -1 on failure or for an empty list. takeIf turns that
                    // into null, so callers get either one valid id or null, never an array
                    // holding -1.
                    return longArrayOf(insertRoute(RouteInfo(-1, name ?: ctx.getString(CommonStrings.route)), points)).takeIf { it[0] != -1L }
                }
            } catch (e: SAXException) {
                // SAXException is rethrown as IOException, so callers only have to handle IO
                // failures. Other exceptions from the importer pass through unchanged.
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Puts the given points into the database, simplified if [simplify] is set.
     */
    private fun insertSimplifiedTrack(points: java.util.ArrayList<TrackPoint>, name: String, simplify: Boolean): LongArray? {
        // The length is measured on the full point list before simplifying, so the stored distance
        // belongs to the original track even when the points column counts the simplified one.
        val distance = GeoCalculator().pathLength(points)
        // The simplifier gets 25f and the original points. Its results are cast back to TrackPoint
        // because the later loop reads hasAltitude and altitude from them.
        val pointsSimplified = if (simplify) LineSimplifier(LineSimplifier.VectorOps.TrackPointVectorOps(), TrackPoint(0.0, 0.0)).simplify(25f, points).map { it as TrackPoint } else points
        // The full track is kept as contour only when simplifying. Without simplification the
        // route points already are the full track, so no contour rows are written.
        val contour = if (simplify) points else null


        try {
            database.beginTransaction()

            val trackValues = ContentValues()
            // For example, name "Walk" with simplify set is stored as "Walk (DP)", and without
            // simplify as "Walk".
            trackValues.put("name", if (simplify) "$name (DP)" else name)
            trackValues.put("points", pointsSimplified.size)
            trackValues.put("distance", distance)
            trackValues.put("time", System.currentTimeMillis())
            // A value of 1 flags a file import. insertRoute and saveRoute write 0.
            trackValues.put("imported", 1)

            // The new row id becomes the route_id of every point and contour row below. All
            // inserts share one transaction, so a failure leaves no partial route behind.
            val recordId: Long = database.insert("routes", "name", trackValues)

            // One ContentValues object is reused for all points: route_id is set once and lat/lon
            // are overwritten on each pass. A point without height clears the one before, so it
            // keeps a NULL altitude.
            val pValues = ContentValues()
            pValues.put("route_id", recordId)
            for (pt in pointsSimplified) {
                pValues.put("lat", pt.latitude)
                pValues.put("lon", pt.longitude)
                if (pt.hasAltitude) pValues.put("alt", pt.altitude) else pValues.remove("alt")
                database.insert("routepoints", "route_id", pValues)
            }

            // write the original points as contour points if simplified
            if (contour != null && contour.size > 0) {
                val cValues = ContentValues()
                cValues.put("route_id", recordId)
                for (point in contour) {
                    cValues.put("lat", point.latitude)
                    cValues.put("lon", point.longitude)
                    if (point.hasAltitude) cValues.put("alt", point.altitude) else cValues.remove("alt")
                    database.insert("routecontour", "route_id",
                            cValues)
                }
            }

            database.setTransactionSuccessful()

            // Any exception is logged and gives null, and endTransaction then rolls back
            // everything written since beginTransaction.
            return LongArray(1) { recordId }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            return null
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns whether the listener was registered. Removing one that is not in the list does
     * nothing and returns false.
     */
    override fun removeListener(listener: CacheActionListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    /**
     * Inserts the given route and points into the database.
     *
     * @return The new route id or -1.
     */
    fun insertRoute(routeInfo: RouteInfo, routePoints: List<AGeoPoint>,
                        contourPoints: List<AltitudePoint>? = null): Long {
        // An empty point list is refused before any transaction starts, so no routes row without
        // points is created here.
        if (routePoints.isEmpty()) {
            return -1
        }

        val now = System.currentTimeMillis()
        // If contour points are given, the distance is taken from them rather than from the
        // coarser route points. duplicateRoute relies on this, since it passes the stored contour.
        val distance = GeoCalculator().pathLength(contourPoints ?: routePoints)
        var recordId: Long = -1

        try {
            database.beginTransaction()

            val trackValues = ContentValues()
            trackValues.put("name", routeInfo.name)
            trackValues.put("points", routePoints.size)
            trackValues.put("distance", distance)
            trackValues.put("time", now)
            trackValues.put("imported", 0)
            trackValues.put("elev", routeInfo.elevation)
            trackValues.put("type", routeInfo.type)

            // parentId is written only when it is set. Otherwise the column default -1 applies,
            // which gives the same stored value either way.
            if (routeInfo.parentId != -1L)
                trackValues.put("parentId", routeInfo.parentId)

            recordId = database.insert("routes", "name", trackValues)

            val pValues = ContentValues()
            pValues.put("route_id", recordId)
            for (pt in routePoints) {
                pValues.put("lat", pt.latitude)
                pValues.put("lon", pt.longitude)
                if (pt.hasAltitude) pValues.put("alt", pt.altitude) else pValues.remove("alt")
                // pValues is reused across points, so a point without label or altitude clears the one before.
                val label: String? = pt.getData("label") as String?
                if (label != null) pValues.put("label", label) else pValues.remove("label")
                database.insert("routepoints", "route_id", pValues)
            }

            // write the contour points
            if (contourPoints != null && contourPoints.size > 0) {
                val cValues = ContentValues()
                cValues.put("route_id", recordId)
                for (point in contourPoints) {
                    cValues.put("lat", point.latitude)
                    cValues.put("lon", point.longitude)
                    // Contour altitude is always written, unlike route points, because
                    // AltitudePoint is read here without a hasAltitude check.
                    cValues.put("alt", point.altitude)
                    database.insert("routecontour", "route_id", cValues)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            return -1
        } finally {
            database.endTransaction()
        }
        // recordId is only returned after a committed transaction. The catch block returns -1
        // first.
        return recordId
    }

    /**
     * Inserts the given full route (info, point, contour, instructions) into the database.
     *
     * @return The new route id or -1.
     */
    fun saveRoute(route: Route): Long {
        val routeInfo = route.info
        val now = System.currentTimeMillis()
        // As in insertRoute, the contour is preferred for the distance when the route has one.
        val distance = GeoCalculator().pathLength(route.contour ?: route.points)
        var recordId: Long = -1

        try {
            database.beginTransaction()

            val trackValues = ContentValues()
            trackValues.put("name", routeInfo.name)
            trackValues.put("points", route.points.size)
            trackValues.put("distance", distance)
            trackValues.put("rtime", routeInfo.time)
            trackValues.put("time", now)
            trackValues.put("imported", 0)
            trackValues.put("vehicle", route.vehicle)
            trackValues.put("ascend", route.ascend)
            trackValues.put("descend", route.descend)
            trackValues.put("elev", routeInfo.elevation)
            trackValues.put("src", routeInfo.source)
            // parentId is always written here, so a RouteInfo holding -1 stores -1 explicitly.
            trackValues.put("parentId", routeInfo.parentId)

            // A null or blank description leaves the desc column NULL instead of storing
            // whitespace.
            routeInfo.description?.apply {
                if(!this.isBlank())
                    trackValues.put("desc", routeInfo.description)
            }

            recordId = database.insert("routes", "name", trackValues)

            // save the route points
            if(route.hasRoutePoints) {
                val pValues = ContentValues()
                pValues.put("route_id", recordId)

                for (pt in route.points) {
                    pValues.put("lat", pt.latitude)
                    pValues.put("lon", pt.longitude)
                    if (pt.hasAltitude) pValues.put("alt", pt.altitude) else pValues.remove("alt")
                    database.insert("routepoints", "route_id", pValues)
                }
            }

            // write the contour if available
            if (route.hasContour) {
                val cValues = ContentValues()
                cValues.put("route_id", recordId)
                route.contour!!.forEach { point ->
                    cValues.put("lat", point.latitude)
                    cValues.put("lon", point.longitude)
                    cValues.put("alt", point.altitude)
                    database.insert("routecontour", "route_id",
                            cValues)
                }
            }

            // store instructions if available
            if(route.hasInstructions) {
                val iValues = ContentValues()
                iValues.put("route_id", recordId)
                route.instructions!!.forEach { ri ->
                    iValues.put("txt", ri.text)
                    iValues.put("rtime", ri.elapsed)
                    iValues.put("distance", ri.distance)
                    // segmentIndex and pointIndex are packed into one text column in this order.
                    // queryInstructions reads index 0 back as segmentIndex and index 1 as
                    // pointIndex, so the two orders must stay the same.
                    iValues.put("interval", IntervalCodec.encode(intArrayOf(ri.segmentIndex, ri.pointIndex)))
                    // The enum ordinal is stored, and queryInstructions maps it back through
                    // TurnType.values(). Reordering or removing enum constants therefore changes
                    // the meaning of rows already stored.
                    iValues.put("sign", ri.turnType.ordinal)
                    iValues.put("exit_no", ri.exitNumber)
                    iValues.put("turn_angle", ri.angle)
                    database.insert("instructions", "route_id",
                            iValues)
                }
            }

            database.setTransactionSuccessful()

        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            return -1
        } finally {
            database.endTransaction()
        }
        return recordId
    }

    /**
     * Returns a JSON representation of the selected route entries.
     * @param itemIDs The IDs.
     * @return [JSONObject] or null.
     */
    override fun toJson(vararg itemIDs: Long): JSONObject? {
        // Building the JSON is handed to JsonRouteBuilder, which gets this repository's database
        // and the requested ids.
        return JsonRouteBuilder().build(context, database, 10, itemIDs)
    }

    /**
     * Update the route which is determined by the [routeInfo]'s id.
     *
     * @return The route id or -1.
     */
    fun updateRoutePoints(routeInfo: RouteInfo, routePoints: List<AGeoPoint>): Long {
        try {
            // The route is matched by routeInfo.id. If no row has that id, the update changes
            // nothing, yet points are still inserted under that id and the id is returned.
            val recordId: Long = routeInfo.id
            val recordIdS = arrayOf(recordId.toString())
            database.beginTransaction()

            val now = System.currentTimeMillis()
            val distance = GeoCalculator().pathLength(routePoints)

            val trackValues = ContentValues()
            trackValues.put("name", routeInfo.name)
            trackValues.put("points", routePoints.size)
            trackValues.put("distance", distance)
            trackValues.put("time", now)

            // The routes row is rewritten first and then all old points are deleted before the new
            // ones are inserted, all in one transaction. Only routepoints are replaced:
            // routecontour and instructions rows of the route stay as they were, and no listener
            // is notified.
            database.update("routes", trackValues, "_id=?",
                    recordIdS)

            // delete all route points of the route to be updated
            database.delete("routepoints", "route_id=?",
                    recordIdS)

            // insert the new route points
            val pValues = ContentValues()
            pValues.put("route_id", recordId)
            for (pt in routePoints) {
                pValues.put("lat", pt.latitude)
                pValues.put("lon", pt.longitude)
                if (pt.hasAltitude) pValues.put("alt", pt.altitude) else pValues.remove("alt")
                val label: String? = pt.getData("label") as String?
                if (label != null)
                    pValues.put("label", label)
                else
                    pValues.remove("label")

                database.insert("routepoints", "route_id", pValues)
            }

            database.setTransactionSuccessful()

            return recordId
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            return -1
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Sets the parentID data.
     *
     * @param items The routes whose parent ids are written to the database.
     * @see RouteInfo.parentId
     */
    fun setParentIds(items: List<RouteInfo>) {
        // One ContentValues object is reused and its parentId is overwritten for each item. An
        // exception leaves the transaction unmarked, so all updates roll back and the exception
        // reaches the caller.
        database.beginTransaction()
        try {
            val values = ContentValues()
            items.forEach {
                values.put("parentId", it.parentId)
                database.update("routes", values, "_id=?", arrayOf(it.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Updates the specified row of the routes table and notifies the listeners on success.
     */
    fun updateRow(id: Long, values: ContentValues): Boolean {
        // Listeners are notified only when at least one row changed, with the ROUTE action type
        // and just this id. An id that matches no row gives false and no notification.
        return database.update("routes", values, "_id=?", arrayOf(id.toString())).let {
            val result = it > 0
            if (result) notifyListeners(longArrayOf(id))
            result
        }
    }

    /**
     * Updates name and description of the given route.
     */
    fun updateNameAndDesc(routeInfo: RouteInfo): Boolean {
        return ContentValues().let {
            it.put("name", routeInfo.name)
            // The description is written even when it is null, which clears desc in the stored
            // row.
            it.put("desc", routeInfo.description)
            updateRow(routeInfo.id, it)
        }
    }

    /**
     * Lists all folder entries (itemType 1), ordered by name.
     */
    fun listRoutes(): ArrayList<MapItem> {
        // Only rows with itemType 1, the rows createRoute writes, are listed. Just _id and name
        // are read from the cursor, and each becomes a MapItem.
        val result = ArrayList<MapItem>()

        val cols = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
        database.query("routes", cols,
                "itemType=?", arrayOf("1"),
                null, null, "name ASC")?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("_id"))
                val name = it.getString(it.getColumnIndex("name"))
                result.add(MapItem(id, name, true))
            }
        }
        return result
    }

    /**
     * Holds the column projections shared by the query methods, and gives SingletonHolder the
     * private constructor.
     */
    companion object : SingletonHolder<RouteRepository, Context>(::RouteRepository) {

        /**
         * The projection used by queryRoutes. Every column read there must appear here:
         * getColumnIndex returns -1 for a missing column, and reading at -1 throws, which
         * queryRoutes would catch and log, cutting the result short.
         */
        val routeColumns = arrayOf("_id",
                "name",
                "activity",
                "desc",
                "icon",
                "distance",
                "points",
                "time",
                "elev",
                "src",
                "imported",
                "itemType",
                "parentId",
                "global_id")

        /**
         * Includes label, which readPoint reads. It is kept apart from contourColums because
         * routecontour has no label column.
         */
        private val pointColums = arrayOf("route_id", "lat", "lon", "alt", "label")

        private val contourColums = arrayOf("route_id", "lat", "lon", "alt")

        /**
         * Used both for the full instruction read in queryInstructions and for the existence check
         * in queryRoutes.
         */
        val instructionColumns = arrayOf("_id",
                "route_id",
                "txt",
                "distance",
                "rtime",
                "interval",
                "sign",
                "exit_no",
                "turn_angle")
    }

    override fun export(ctx: Context, format: ExportFormat, toDir: File, baseName: String?, itemIDs: LongArray): File? {
        // An empty id array returns null before any file name is built or any file is written.
        if (itemIDs.isEmpty()) return null

        val toExport = ArrayList<Route>()
        val infos = ArrayList<RouteInfo>()

        // Ids with no routes row are skipped, so the exported file may hold fewer routes than ids
        // were given. The file name is built only from the routes that were found.
        itemIDs.forEach { routeId ->
            getRouteInfo(routeId)?.apply {
                infos.add(this)
                val routePoints = getRoutePoints(routeId)!!
                val contourPoints = getContourPoints(routeId)
                toExport.add(Route(this, routePoints, contourPoints))
            }
        }

        // A given baseName only gets the format's extension. Otherwise the name is built from the
        // collected RouteInfo list.
        val fileName = if (baseName != null) ExportShareHelper.withExtension(baseName, format) else buildFileName(format, infos)
        val file = File(toDir, fileName)

        val exportWriter: FormatWriter? = when (format) {
            ExportFormat.GPX -> GpxWriter(ctx.getString(StringIds.gpx_creator))
            ExportFormat.KML -> KmlWriter()
            ExportFormat.KMZ -> KmzWriter()
            else -> null
        }

        // Only GPX, KML and KMZ have writers here. Any other format throws after the routes were
        // loaded but before any file is written.
        if (exportWriter == null) throw IllegalArgumentException()
        FileExporter.exportRoute(exportWriter, ctx, file, toExport)

        return file
    }

    override fun addListener(listener: CacheActionListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Notifies the listeners.
     *
     * @param ids
     */
    private fun notifyListeners(ids: LongArray) {
        // The list is copied while the lock is held, and the callbacks run on the copy without the
        // lock. A listener that adds or removes listeners during its callback therefore does not
        // change the list being iterated.
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        if (snapshot.isNotEmpty()) {
            for (l in snapshot) {
                l.onItemsChanged(CacheActionListener.CacheActionType.ROUTE, ids)
            }
        }
    }

    /**
     * Creates a new folder entry (itemType 1).
     *
     * @return The row id if successfully inserted or -1.
     */
    fun createRoute(ctx: Context, name: String): Long {
        val contentValues = ContentValues()
        contentValues.put("name", name)
        // A folder is a routes row with itemType 1 and no points. The insert returns -1 on
        // failure, as SQLiteDatabase.insert does.
        contentValues.put("desc", ctx.getString(ResourceIdsF.folder_description))
        contentValues.put("time", System.currentTimeMillis())
        contentValues.put("itemType", 1)

        return database.insert("routes", "name", contentValues)
    }

    /**
     * Duplicates a route.
     *
     * @param routeId The route's ID.
     * @param reverse If 'true' the route is reversed as well as all its contour points.
     * If no contour exists, the result will be a route build from the reversed route points.
     * @return The new id or -1.
     */
    fun duplicateRoute(routeId: Long, reverse: Boolean): Long {
        var resultId: Long = -1

        // An unknown id returns -1 before anything is read or written.
        val routeInfo = getRouteInfo(routeId) ?: return -1
        val sb = StringBuilder()
        if (reverse) {
            sb.append(routeInfo.name)
                    .append(" (")
                    .append(context.getString(ResourceIdsF.reversed))
                    .append(")")
        } else {
            sb.append(context.getString(ResourceIdsF.copy_of, routeInfo.name))
        }
        // The loaded RouteInfo is renamed in place and then passed to insertRoute, so the copy
        // keeps its parentId and elevation. Instructions and the vehicle, ascend and descend
        // columns are not carried over, because insertRoute does not write them.
        routeInfo.name = sb.toString()
        val routePoints = getRoutePoints(routeId)
        if (routePoints != null && routePoints.isNotEmpty()) {
            // For example, points A,B,C become C,B,A. The contour is reversed too, so the distance
            // insertRoute takes from it matches the reversed direction.
            if (reverse) routePoints.reverse()
            val contourPoints = getContourPoints(routeId)
            if (reverse && contourPoints != null && contourPoints.isNotEmpty()) contourPoints.reverse()
            // A route without points is not copied, and resultId stays -1.
            resultId = insertRoute(routeInfo, routePoints, contourPoints)
        }

        return resultId
    }

    /**
     * Deletes the given routes.
     *
     * @param routeIds The ids of the routes to be deleted.
     */
    fun deleteRoutes(routeIds: LongArray) {
        try {
            database.beginTransaction()
            // Each deleteRoute opens a nested transaction. Because deleteRoute catches its own
            // exception, a failed delete ends that inner transaction unmarked, and SQLite then
            // rolls back the whole batch when the outer transaction ends.
            routeIds.forEach { deleteRoute(it) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete the given record.
     *
     * @param routeId The route's id.
     */
    private fun deleteRoute(routeId: Long) {
        try {
            database.beginTransaction()

            val recordIdS = arrayOf(routeId.toString())

            // The routes row, its points and its contour go together, so no point or contour rows
            // are left pointing at a deleted route_id.
            database.delete("routes", "_id=?", recordIdS)
            database.delete("routepoints",
                    "route_id=?",
                    recordIdS)
            database.delete("routecontour",
                    "route_id=?",
                    recordIdS)

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns "[baseName] n" with the smallest n from 1 to 998 that is not yet used
     * as a route name (compared case-insensitively), or [baseName] if all are taken.
     */
    fun getUniqueName(baseName: String): String {
        val cols = arrayOf("_id", "name")
        val names = ArrayList<String>()
        // Every name, folders included, is trimmed and lowercased once, so each candidate is
        // compared case-insensitively.
        database.query("routes", cols, null, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    names.add(name!!.trim().lowercase(Locale.ROOT))
                } while (cursor.moveToNext())
            }
        }

        val sb = StringBuilder(baseName).append(" ")
        // For example, with baseName "Route" and stored names "route 1" and "route 2": sb starts
        // as "Route " (length 6). "Route 1" is taken, so the digits are cut back to length 6.
        // "Route 2" is also taken, and "Route 3" is returned.
        for (i in 1 until 999) {
            val len = sb.length
            sb.append(i.toString())
            if (!names.contains(sb.toString().lowercase(Locale.ROOT))) {
                return sb.toString()
            }
            sb.delete(len, sb.length)
        }
        // The plain baseName comes back unchanged, even though it may already be in use.
        return baseName
    }

    /**
     * Counts the routes.
     *
     * @return The number of records or -1 in case that something's wrong.
     */
    fun countRoutes(): Long {
        try {
            // The statement is closed by use. The count covers every row of routes, folders
            // included, because no itemType filter is applied.
            return database.compileStatement("SELECT COUNT(_id) FROM routes").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        return -1
    }

    private fun buildFileName(format: ExportFormat, infos: List<RouteInfo>): String {
        // Both strings come from resources and are passed on with the format and the route infos
        // to ExportShareHelper.buildFileName.
        val http = context.getString(CommonStrings.route)
        val ch = context.getString(ResourceIdsF.export_name)
        return ExportShareHelper.buildFileName(format, http, ch, infos)
    }

    /**
     * Returns the route that matches the given ID.
     */
    fun getRouteInfo(routeId: Long): RouteInfo? {
        // Goes through queryRoutes, so the result also carries the hasContour and hasInstructions
        // flags. An id with no row gives null.
        return queryRoutes("_id=?", arrayOf(routeId.toString()), null, null).firstOrNull()
    }

    /**
     * Queries the database and gets back a list of routes, folders first.
     */
    fun queryRoutes(selection: String?, selectionArgs: Array<out String?>?, orderBy: String?, limit: String?): ArrayList<RouteInfo> {
        val result = ArrayList<RouteInfo>()

        try {
            val containsProjection = arrayOf("route_id", "lat", "lon")
            // Rows are always sorted by itemType descending first, so folders (1) come before
            // routes (0). For example, orderBy "name ASC" gives "itemType DESC, name ASC".
            val sortOrder = StringBuilder("itemType").append(" DESC")
            if (orderBy != null) sortOrder.append(", ").append(orderBy)

            // limit is passed to SQLite as a string, such as "1". Null means no limit.
            database.query("routes", routeColumns, selection, selectionArgs, null, null, sortOrder.toString(), limit)?.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getLong(it.getColumnIndex("_id"))
                        val routeInfo = RouteInfo(id, it.getString(it.getColumnIndex("name")))
                        routeInfo.activity = it.getString(it.getColumnIndex("activity"))
                        routeInfo.description = it.getString(it.getColumnIndex("desc"))
                        routeInfo.icon = it.getInt(it.getColumnIndex("icon"))
                        routeInfo.distance = it.getDouble(it.getColumnIndex("distance"))
                        routeInfo.points = it.getInt(it.getColumnIndex("points"))
                        routeInfo.time = it.getLong(it.getColumnIndex("time"))
                        // Stored as an integer, so any value above 0 counts as imported.
                        // insertSimplifiedTrack writes 1, while insertRoute and saveRoute write 0.
                        routeInfo.imported = it.getInt(it.getColumnIndex("imported")) > 0

                        routeInfo.parentId = it.getLong(it.getColumnIndex("parentId"))
                        routeInfo.globalId = it.getLong(it.getColumnIndex("global_id"))
                        routeInfo.isVisible = it.getInt(it.getColumnIndex("itemType")) > 0

                        routeInfo.elevation = it.getInt(it.getColumnIndex("elev"))
                        routeInfo.source = it.getInt(it.getColumnIndex("src"))
                        // The flag is derived from the stored elev value, so only a positive elev
                        // counts as having elevation.
                        routeInfo.hasElevation = routeInfo.elevation > 0

                        // check if contour points available
                        routeInfo.hasContour = false
                        // Two extra queries run for each route, one for contour and one for
                        // instructions, just to set the two flags. Large result lists therefore
                        // cost more than the routes query alone.
                        val contourCursor = database.query("routecontour", containsProjection, "route_id=?", arrayOf(id.toString()), null, null, null, null)
                        if (contourCursor != null) {
                            if(contourCursor.moveToFirst() && contourCursor.count > 0) {
                                routeInfo.hasContour = true
                            }
                            contourCursor.close()
                        }

                        // check if instructions available
                        try {
                        // This check has its own catch, so a failure here is logged and the route
                        // is still added, only without the instructions flag.
                        database.query("instructions", instructionColumns, "route_id=?", arrayOf(id.toString()), null, null, null, null)?.use {
                            if(it.moveToFirst() && it.count > 0) {
                                routeInfo.hasInstructions = true
                            }
                        }
                        } catch (e: Exception) {
                            LogUtil.logExceptionTagged(e)
                        }

                        result.add(routeInfo)
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            // An exception outside the inner check is logged and ends the loop, so the caller gets
            // the routes read so far.
            LogUtil.logExceptionTagged(e)
        }

        return result
    }

    /**
     * Gets the [RouteInfo] objects with the given IDs.
     */
    fun getRoutesByIds(ids: LongArray): List<RouteInfo>? {
        return getRoutesByIds(ids.toList())
    }

    /**
     * Gets the [RouteInfo] objects with the given IDs.
     *
     * @return The routes or null if [ids] is empty.
     */
    fun getRoutesByIds(ids: List<Long>): List<RouteInfo>? {
        if (ids.isEmpty()) return null

        val len = ids.size
        val values = arrayOfNulls<String>(len)

        // One placeholder per id keeps the values out of the SQL text. For example, ids [4, 7, 9]
        // give "_id IN (?, ?, ?)" with values ["4", "7", "9"].
        val sb = StringBuilder("_id").append(" IN (")
        for (i in 0 until len) {
            sb.append("?")
            if (i < len - 1) sb.append(", ")
            values[i] = ids[i].toString()
        }
        sb.append(")")

        return queryRoutes(sb.toString(), values, null, null)
    }

    /**
     * Returns a list with all route instructions from given route.
     *
     * @param routeId The route ID.
     * @return A list with all route instructions from given route.
     */
    fun getRouteInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        // Instructions are read in the order SQLite returns them, because no sort order is given.
        return queryInstructions("route_id =?", arrayOf(routeId.toString()), null)
    }

    /**
     * Queries the database for routes instructions.
     *
     * @return The instructions or null if none found.
     */
    private fun queryInstructions(selection: String?,
                                  selectionArgs: Array<out String>?,
                                  sortOrder: String?): ArrayList<RouteInstruction>? {
        (database.query("instructions",
                instructionColumns,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder)
                ?: return null).use { cursor ->
            if (cursor.moveToFirst()) {
                // The list is only created once a first row exists, so a route without
                // instructions gives null rather than an empty list.
                val result = ArrayList<RouteInstruction>()
                do {
                    val item = RouteInstruction()
                    item.time = cursor.getLong(cursor.getColumnIndex("_id"))
                    item.text = cursor.getString(cursor.getColumnIndex("txt"))
                    item.distance = cursor.getDouble(cursor.getColumnIndex("distance"))
                    item.elapsed = cursor.getLong(cursor.getColumnIndex("rtime"))
                    // The stored ordinal indexes TurnType.values() directly. A value outside that
                    // range throws here.
                    item.turnType = RouteInstruction.TurnType.values()[cursor.getInt(cursor.getColumnIndex("sign"))]
                    item.exitNumber = cursor.getInt(cursor.getColumnIndex("exit_no"))
                    item.angle = cursor.getDouble(cursor.getColumnIndex("turn_angle"))

                    val str = cursor.getString(cursor.getColumnIndex("interval"))
                    // When the interval text cannot be decoded, segmentIndex and pointIndex keep
                    // their RouteInstruction defaults.
                    IntervalCodec.decode(str)?.apply {
                        item.segmentIndex = this[0]
                        item.pointIndex = this[1]
                    }

                    result.add(item)
                } while (cursor.moveToNext())
                return result
            }
        }
        // Also reached when the query itself returns null.
        return null
    }

    /**
     * Get all route points of a given route.
     *
     * @param routeId The route ID.
     * @return A list with all route points from given route.
     */
    fun getRoutePoints(routeId: Long): ArrayList<AGeoPoint>? {
        // No sort order is given, so points come back in the order SQLite returns the rows. The
        // inserts above write them in route order.
        return queryPoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Shared by queryPoints and getFirstPoint, so both read lat, lon, alt and label the same way.
     * An empty label is not attached to the point.
     */
    private fun readPoint(cursor: Cursor): AGeoPoint {
        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
        val lon = cursor.getDouble(cursor.getColumnIndex("lon"))
        val alt = cursor.getFloat(cursor.getColumnIndex("alt"))
        val pt = AGeoPoint(lat, lon, alt)
        try {
            val label = cursor.getString(cursor.getColumnIndex("label"))
            if (label != null && label.isNotEmpty()) pt.putData("label", label)
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        return pt
    }

    /**
     * Queries the database for points.
     */
    private fun queryPoints(selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): ArrayList<AGeoPoint>? {
        (database.query("routepoints", pointColums, selection, selectionArgs, null,
                null, sortOrder)
                ?: return null).use { cursor ->
            val result = ArrayList<AGeoPoint>()
            // Unlike queryContour, a route without points gives an empty list here, not null.
            while (cursor.moveToNext()) {
                result.add(readPoint(cursor))
            }
            return result
        }
    }

    /**
     * Gets the first point of the given route.
     *
     * @param routeId The route id.
     * @return [AGeoPoint] or null.
     */
    fun getFirstPoint(routeId: Long): AGeoPoint? {
        // The limit "1" stops the cursor after one row. No sort order is given, so it is the first
        // row SQLite returns for the route.
        val cursor = database.query("routepoints", pointColums,
                "route_id=?",
                arrayOf(routeId.toString()),
                null, null, null, "1")
        return cursor?.use {
            if (cursor.moveToFirst()) {
                readPoint(cursor)
            } else {
                null
            }
        }
    }

    /**
     * Returns the contour points of the given route.
     */
    fun getContourPoints(routeId: Long): ArrayList<AGeoPoint>? {
        // Returns null both when the query fails and when the route has no contour rows.
        return queryContour("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Queries the database for contour points.
     *
     * @return The contour points or null if none found.
     */
    private fun queryContour(selection: String?, selectionArgs: Array<out String>?,
                             sortOrder: String?): ArrayList<AGeoPoint>? {
        (database.query("routecontour", contourColums, selection, selectionArgs, null,
                null, sortOrder)
                ?: return null).use { cursor ->
            val result = ArrayList<AGeoPoint>()
            while (cursor.moveToNext()) {
                // Built directly rather than through readPoint, because contourColums has no label
                // column.
                val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                val lon = cursor.getDouble(cursor.getColumnIndex("lon"))
                val alt = cursor.getFloat(cursor.getColumnIndex("alt"))
                result.add(AGeoPoint(lat, lon, alt))
            }
            // An empty contour is returned as null, unlike queryPoints, which returns an empty
            // list. export, duplicateRoute and insertRoute treat null as "no contour".
            return if (result.isNotEmpty()) result else null
        }
    }
}
