package app.export

import com.miberen.mapapp.model.WayPoint
import java.io.InputStream
import org.json.JSONArray

/**
 * Reads the app's waypoint file: a JSON array of waypoints with the keys that
 * [WayPointZipExporter] writes into "wp.atlwp" (name, desc, lat, lon, timestamp, alt, mapicon_id,
 * zoom).
 */
class TrackFileParser {

    /** @throws org.json.JSONException when the text is not such an array. */
    fun parse(stream: InputStream): List<WayPoint> {
        val json = JSONArray(stream.bufferedReader().readText())
        val result = ArrayList<WayPoint>(json.length())
        for (i in 0 until json.length()) {
            val o = json.getJSONObject(i)
            val wp = WayPoint(o.getString("name"), o.getDouble("lat"), o.getDouble("lon"), o.getLong("timestamp"))
            if (o.has("desc")) wp.note = o.getString("desc")
            if (o.has("alt")) wp.setAltitude(o.getDouble("alt").toFloat())
            if (o.has("mapicon_id")) wp.index = o.getInt("mapicon_id")
            if (o.has("zoom")) wp.zoomLevel = o.getInt("zoom")
            result.add(wp)
        }
        return result
    }
}
