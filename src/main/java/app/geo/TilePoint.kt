package app.geo

/** A point on the tile grid: a tile's column and row, or a pixel. */
class TilePoint(var x: Double = 0.0, var y: Double = 0.0)
