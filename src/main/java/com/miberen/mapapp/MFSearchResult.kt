package com.miberen.mapapp

import app.coords.LogUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * A result from a map file search.
 *
 * @param name The map's name.
 * @param url URL on remote server.
 * @param size Size of the resource.
 * @param minLat Bounding box - min latitude.
 * @param minLon Bounding box - min longitude.
 * @param maxLat Bounding box - max latitude.
 * @param maxLon Bounding box - max longitude.
 */
data class MFSearchResult(
    val name: String,
    val url: String,
    val size: Long,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double
) {

    companion object {
        /**
         * Create an instance from a JSON object.
         *
         * @param json The JSON object.
         * @return The object if creation from JSON succeeded, null otherwise.
         */
        fun fromJson(json: JSONObject): MFSearchResult? {
            // A missing or mistyped key makes the whole result null, never a partly filled object,
            // so callers must handle null.
            return try {
                MFSearchResult(
                    json.getString("name"),
                    json.getString("url"),
                    json.getLong("size"),
                    json.getDouble("minLat"),
                    json.getDouble("minLon"),
                    json.getDouble("maxLat"),
                    json.getDouble("maxLon")
                )
            } catch (e: JSONException) {
                // The error is only logged, not rethrown.
                LogUtil.logException(e)
                null
            }
        }
    }
}
