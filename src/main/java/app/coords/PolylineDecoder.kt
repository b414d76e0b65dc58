package app.coords

import com.miberen.mapapp.model.AGeoPoint

/**
 * Decodes Google's encoded polyline format (precision 1e-5 degrees).
 */
class PolylineDecoder {

    /**
     * The points of an encoded polyline, e.g. "_p~iF~ps|U_ulLnnqC_mqNvxq`@" gives (38.5, -120.2),
     * (40.7, -120.95), (43.252, -126.453).
     *
     * @throws IllegalArgumentException if the text ends inside a value.
     */
    fun decode(encoded: String): List<AGeoPoint> {
        val points = ArrayList<AGeoPoint>()
        var index = 0
        var lat = 0L
        var lon = 0L

        // Each value is a zigzag-encoded delta in 5-bit chunks, least significant first, each
        // chunk offset by 63 and flagged with 0x20 while more chunks follow.
        fun nextDelta(): Long {
            var result = 0L
            var shift = 0
            var chunk: Int
            do {
                require(index < encoded.length) { "Truncated polyline" }
                chunk = encoded[index++].code - 63
                result = result or ((chunk and 0x1f).toLong() shl shift)
                shift += 5
            } while (chunk >= 0x20)
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }

        while (index < encoded.length) {
            lat += nextDelta()
            lon += nextDelta()
            points.add(AGeoPoint(lat / 1e5, lon / 1e5))
        }
        return points
    }
}
