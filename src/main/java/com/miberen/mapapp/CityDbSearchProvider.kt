/*
 * Looks up cities by label prefix in a shared SQLite database and turns each matching row into a
 * search result. The database is fetched once at construction; if that fails, search returns null
 * instead of a list.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location

import app.coords.LogUtil

import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult

import search.SearchProvider

import java.util.Locale

/**
 * A search provider looking up cities in the app-internal city database.
 */
class CityDbSearchProvider(context: Context) : SearchProvider {

    private var database: SQLiteDatabase? = null
    private val enabled: Boolean

    init {
        try {
            database = CityDatabase.getInstance(context).database
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }
        enabled = true
    }

    override val isEnabled get() = enabled

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapviewBounds: BBox84,
        location: Location?
    ): ArrayList<SearchResult>? {
        if (database == null) return null

        val resultList = ArrayList<SearchResult>()

        // Lower-casing with Locale.ROOT matches the lower(label) in the clause, so " Ber " becomes
        // the pattern "ber%".
        val term = searchTerm.trim().lowercase(Locale.ROOT)
        // LIMIT is appended to the where clause, so the query returns at most five rows.
        val whereClause = "lower(label) LIKE ? LIMIT 5"

        try {
            database?.query("cities", columns(), whereClause, arrayOf("$term%"), null, null, null)?.use {
                if (it.moveToFirst()) {
                    do {
                        val label = it.getString(it.getColumnIndex("label"))
                        val lat = it.getDouble(it.getColumnIndex("lat"))
                        val lon = it.getDouble(it.getColumnIndex("lon"))
                        val name = ctx.getString(ResourceIdsF.city)
                        // A null label throws here; the catch below logs it, and the rows
                        // collected before it are still returned.
                        resultList.add(SearchResult(name, label!!, lat, lon, ""))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        }

        return resultList
    }

    companion object {
        private val COLUMNS = arrayOf("label", "lat", "lon")
        fun columns() = COLUMNS
    }
}
