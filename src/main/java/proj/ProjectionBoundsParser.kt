package proj

/**
 * The bounds of a layer in its own coordinate system, written as "minX;minY;maxX;maxY".
 */
class ProjectionBoundsParser(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {

    fun serialize() = "$minX;$minY;$maxX;$maxY"

    companion object {
        /** The bounds written by [serialize]; null if [text] is not such. */
        fun parse(text: String): ProjectionBoundsParser? {
            val v = text.split(';').map { it.trim().toDoubleOrNull() ?: return null }
            return if (v.size == 4) ProjectionBoundsParser(v[0], v[1], v[2], v[3]) else null
        }
    }
}
