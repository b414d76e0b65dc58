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
        v.put("time", System.currentTimeMillis())
        v.put("type", shape.type.name)
        v.put("points", PointListCodec.encode(shape.points))
        return database.insert("shapes", "name", v)
    }

    /** The names of the stored shapes, newest first. */
    fun getShapeNames(): List<String> =
        database.query("shapes", arrayOf("name"), null, null, null, null, "_id DESC").use { c ->
            val names = ArrayList<String>()
            while (c.moveToNext()) names += c.getString(0) ?: ""
            names
        }

    companion object : SingletonHolder<ShapeStore, Context>(::ShapeStore)
}
