package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app-internal city database (table cities: label, lat, lon), created on first use from the
 * schema and the data shipped in the assets (cities_schema.sql, cities.csv).
 */
class CityDatabase private constructor(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "cities.db", null, 1) {

    private val assets = ctx.applicationContext.assets

    val database: SQLiteDatabase
        get() = readableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        assets.open("cities_schema.sql").bufferedReader().use { it.readText() }
            .split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { db.execSQL(it) }

        // One city a line: label;lat;lon. Lines starting with # are comments.
        val insert = db.compileStatement("INSERT INTO cities (label, lat, lon) VALUES (?, ?, ?)")
        assets.open("cities.csv").bufferedReader().useLines { lines ->
            for (line in lines) {
                val f = line.split(';')
                if (line.isBlank() || line.startsWith("#") || f.size < 3) continue
                insert.bindString(1, f[0].trim())
                insert.bindDouble(2, f[1].trim().toDouble())
                insert.bindDouble(3, f[2].trim().toDouble())
                insert.executeInsert()
            }
        }
        insert.close()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object : SingletonHolder<CityDatabase, Context>(::CityDatabase)
}
