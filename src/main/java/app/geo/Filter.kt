package app.geo

/**
 * A box in the units of a coordinate system: from ([minX], [minY]) to ([maxX], [maxY]).
 */
class Filter(var minX: Double = 0.0, var minY: Double = 0.0, var maxX: Double = 0.0, var maxY: Double = 0.0) {
    fun set(minX: Double, minY: Double, maxX: Double, maxY: Double): Filter {
        this.minX = minX
        this.minY = minY
        this.maxX = maxX
        this.maxY = maxY
        return this
    }
}
