/*
 * A mutable pixel position whose setters return the same object, so calls can be chained.
 */
package geom

/**
 * A position on the screen, in pixels.
 */
open class PixelPoint(var x: Float = 0f, var y: Float = 0f) {

    constructor(other: PixelPoint) : this(other.x, other.y)

    fun set(x: Float, y: Float): PixelPoint {
        this.x = x
        this.y = y
        return this
    }

    fun set(other: PixelPoint) = set(other.x, other.y)

    override fun toString() = "($x, $y)"
}
