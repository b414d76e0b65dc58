package util

/**
 * What a map view drew in its last frame.
 */
object DrawState {
    class State {
        /** Zoom level and tile range of the frame. */
        var zoom = 0
        var minX = 0L
        var maxX = 0L
        var minY = 0L
        var maxY = 0L

        /** Tiles drawn from memory, and tiles still missing (loading or failed). */
        var tilesDrawn = 0
        var tilesMissing = 0
    }
}
