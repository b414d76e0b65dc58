package app.export

/**
 * A parsed KML coordinate tuple; [altitude] stays NaN when the tuple has none.
 */
class Coordinates {
    var longitude: Double = 0.0
    var latitude: Double = 0.0
    var altitude: Double = Double.NaN
}
