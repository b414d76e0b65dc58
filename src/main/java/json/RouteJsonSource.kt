package json

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

/**
 * A route store that can give its routes as JSON.
 */
interface RouteJsonSource {
    val database: SQLiteDatabase

    /** The routes with the given ids as JSON, or null when none is found. */
    fun toJson(vararg itemIDs: Long): JSONObject?
}
