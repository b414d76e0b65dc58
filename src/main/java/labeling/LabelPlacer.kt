package labeling

import geom.PixelPoint

/**
 * Chooses the side of a point for its label so it does not lie on the lines to the neighbouring
 * points: 2 above, 4 right, 16 left, 8 below.
 */
class LabelPlacer {

    /**
     * @param point the labelled point
     * @param prev the previous point of the line, or null
     * @param next the next point of the line, or null
     * @return the side (2, 4, 8 or 16) least covered by the lines to [prev] and [next]
     */
    fun place(point: PixelPoint, prev: PixelPoint?, next: PixelPoint?): Int {
        // each neighbour covers the side it lies toward; the label goes to the side furthest from both
        var dx = 0f
        var dy = 0f
        for (n in listOfNotNull(prev, next)) {
            val len = Math.hypot((n.x - point.x).toDouble(), (n.y - point.y).toDouble()).toFloat()
            if (len > 0f) {
                dx += (n.x - point.x) / len
                dy += (n.y - point.y) / len
            }
        }
        if (dx == 0f && dy == 0f) return ABOVE
        // screen y grows downward
        return if (Math.abs(dy) >= Math.abs(dx)) {
            if (dy > 0) ABOVE else BELOW
        } else {
            if (dx > 0) LEFT else RIGHT
        }
    }

    companion object {
        const val ABOVE = 2
        const val RIGHT = 4
        const val BELOW = 8
        const val LEFT = 16
    }
}
