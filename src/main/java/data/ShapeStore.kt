/*
 * Saves drawn shapes in an SQLite table and lists their names. add writes one row per call, with
 * the shape type as its enum name, the points as JSON text from PointListCodec and the current
 * time. getNamesAndDescriptions reads only the name and description columns back, ordered by that
 * time.
 */
package data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.SingletonHolder
import geom.Shape

/**
 * The saved shapes (SQLite "shapes.db").
 */
class ShapeStore private constructor(ctx: Context) {

    private val database: SQLiteDatabase = DbHelper(ctx.applicationContext).writableDatabase

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "shapes.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE shapes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, time INTEGER, " +
                    "type TEXT, points TEXT);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** Stores [shape] under [name]. @return The new id, or -1. */
    fun add(shape: Shape, name: String, desc: String?): Long {
        val v = ContentValues()
        v.put("name", name)
        v.put("desc", desc)
        // The save time is taken here, not from the shape, and it is what the listing sorts by,
        // newest first.
        v.put("time", System.currentTimeMillis())
        // The enum name, such as LINE or POLYGON, is stored as text, so renaming a Type constant
        // changes what gets written.
        v.put("type", shape.type.name)
        v.put("points", PointListCodec.encode(shape.points))
        return database.insert("shapes", "name", v)
    }

    /** The names and descriptions of the stored shapes, the newest first. */
    fun getNamesAndDescriptions(): List<Pair<String, String?>> =
        database.query("shapes", arrayOf("name", "desc"), null, null, null, null, "time DESC").use { c ->
            val list = ArrayList<Pair<String, String?>>()
            // A null name is listed as an empty string; the description stays nullable.
            while (c.moveToNext()) list.add(Pair(c.getString(0) ?: "", c.getString(1)))
            list
        }

    companion object : SingletonHolder<ShapeStore, Context>(::ShapeStore)
}
