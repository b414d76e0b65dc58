package data

import com.miberen.mapapp.model.AGeoPoint
import org.json.JSONArray

/**
 * Stores a point list as one text column: a JSON array of [lat, lon] pairs.
 */
internal object PointListCodec {
    fun encode(points: List<AGeoPoint>): String {
        val arr = JSONArray()
        points.forEach { arr.put(JSONArray().put(it.latitude).put(it.longitude)) }
        return arr.toString()
    }

    fun decode(text: String?): List<AGeoPoint> {
        val arr = JSONArray(text ?: return emptyList())
        return List(arr.length()) { i -> arr.getJSONArray(i).let { AGeoPoint(it.getDouble(0), it.getDouble(1)) } }
    }
}
