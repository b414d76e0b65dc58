package serialization

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON form of stored routes from the tables of routes.db:
 * `{"version": n, "routes": [{"id", "name", "desc", "activity", "time", "distance",
 * "points": [{"lat", "lon", "alt", "label"}], "contour": [{"lat", "lon", "alt"}]}]}`.
 */
class JsonRouteBuilder {

    /**
     * @param version The schema version written into the document.
     * @return The document, or null when none of [ids] is a stored route.
     */
    fun build(ctx: Context, db: SQLiteDatabase, version: Int, ids: LongArray): JSONObject? {
        val routes = JSONArray()
        for (id in ids) {
            val args = arrayOf(id.toString())
            db.query("routes", arrayOf("name", "desc", "activity", "time", "distance"), "_id=? AND itemType=0", args, null, null, null).use { c ->
                if (!c.moveToFirst()) return@use
                val route = JSONObject()
                route.put("id", id)
                route.put("name", c.getString(0))
                route.put("desc", c.getString(1))
                route.put("activity", c.getString(2))
                route.put("time", c.getLong(3))
                route.put("distance", c.getDouble(4))
                route.put("points", points(db, "routepoints", arrayOf("lat", "lon", "alt", "label"), args))
                route.put("contour", points(db, "routecontour", arrayOf("lat", "lon", "alt"), args))
                routes.put(route)
            }
        }
        if (routes.length() == 0) return null
        return JSONObject().put("version", version).put("routes", routes)
    }

    private fun points(db: SQLiteDatabase, table: String, cols: Array<String>, args: Array<String>): JSONArray {
        val result = JSONArray()
        db.query(table, cols, "route_id=?", args, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                val p = JSONObject().put("lat", c.getDouble(0)).put("lon", c.getDouble(1))
                if (!c.isNull(2)) p.put("alt", c.getDouble(2))
                if (cols.size > 3 && !c.isNull(3)) p.put("label", c.getString(3))
                result.put(p)
            }
        }
        return result
    }
}
