package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.WayPoint

/**
 * The stored waypoints (database waypoints.db, table waypoints).
 */
class WaypointManager private constructor(ctx: Context) {

    val database: SQLiteDatabase = WaypointDbHelper(ctx.applicationContext).writableDatabase

    fun countWaypoints(): Long = DatabaseUtils.queryNumEntries(database, "waypoints")

    /**
     * Stores [wp], shown on the map when [visible].
     *
     * @return the row id of the new waypoint, null when it could not be stored
     */
    fun addWaypoint(wp: WayPoint, visible: Boolean): Long? {
        val values = ContentValues().apply {
            put("name", wp.name)
            put("desc", wp.note)
            put("lat", wp.latitude)
            put("lon", wp.longitude)
            if (wp.hasAltitude) put("alt", wp.altitude)
            put("time", wp.time)
            put("visible", if (visible) 1 else 0)
        }
        val id = database.insert("waypoints", null, values)
        return if (id == -1L) null else id
    }

    fun deleteWaypoint(id: Long) {
        database.delete("waypoints", "_id=?", arrayOf(id.toString()))
    }

    private class WaypointDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "waypoints.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, desc TEXT, " +
                    "lat REAL NOT NULL, lon REAL NOT NULL, alt REAL, time INTEGER, visible INTEGER NOT NULL DEFAULT 1);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object : SingletonHolder<WaypointManager, Context>(::WaypointManager)
}
