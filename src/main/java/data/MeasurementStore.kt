/*
 * Saves distance and area measurements in one SQLite table and reads them back. insert turns a
 * StoredMeasurement into a row, with its point list written as JSON text by PointListCodec; load
 * rebuilds the object from the row with a given id and decodes the points again. getMeasurements
 * first collects the ids, newest first, and then loads each one through load. The database is
 * opened for writing once, when the store is made.
 */
package data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.SingletonHolder
import entity.StoredMeasurement

/**
 * The saved measurements (SQLite "measurements.db").
 */
class MeasurementStore private constructor(ctx: Context) {

    /**
     * The helper is built from the application context rather than the Context passed in, which
     * may be an activity.
     */
    private val database: SQLiteDatabase = DbHelper(ctx.applicationContext).writableDatabase

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "measurements.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // lat, lon and zoom keep the map position the measurement was saved at; points keeps
            // the JSON text from PointListCodec.
            db.execSQL("CREATE TABLE measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, time INTEGER, " +
                    "type INTEGER, lat DOUBLE, lon DOUBLE, zoom INTEGER, points TEXT);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** Stores [m] as a new row (its id is not used). @return The new id, or -1. */
    fun insert(m: StoredMeasurement): Long {
        val v = ContentValues()
        v.put("name", m.name)
        v.put("desc", m.description)
        v.put("time", m.time)
        v.put("type", m.typeCode)
        v.put("lat", m.latitude)
        v.put("lon", m.longitude)
        v.put("zoom", m.zoomLevel)
        v.put("points", PointListCodec.encode(m.points))
        // insert returns -1 when the row could not be written; the "name" argument only matters if
        // the values were empty.
        return database.insert("measurements", "name", v)
    }

    fun load(id: Long): StoredMeasurement? =
        database.query("measurements", arrayOf("_id", "name", "desc", "time", "type", "lat", "lon", "zoom", "points"),
            "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            // The indexes follow the column array of the query, 0 for _id up to 8 for points. A
            // null name becomes an empty string, and a null points column decodes to an empty
            // list.
            StoredMeasurement(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getLong(3), c.getInt(4),
                c.getDouble(5), c.getDouble(6), c.getInt(7), PointListCodec.decode(c.getString(8)))
        }

    /** All stored measurements, newest first. */
    fun getMeasurements(): List<StoredMeasurement> =
        database.query("measurements", arrayOf("_id"), null, null, null, null, "_id DESC").use { c ->
            val ids = ArrayList<Long>()
            // The cursor starts before the first row, so this reads every id, and none when the
            // table is empty.
            while (c.moveToNext()) ids += c.getLong(0)
            ids
        }.mapNotNull { load(it) }

    fun count(): Long = database.compileStatement("SELECT COUNT(_id) FROM measurements").use { it.simpleQueryForLong() }

    companion object : SingletonHolder<MeasurementStore, Context>(::MeasurementStore)
}
