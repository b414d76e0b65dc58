package geom

import kotlin.math.sqrt

/**
 * A 2D vector (for screen geometry), changed in place.
 */
class Vector(var x: Double = 0.0, var y: Double = 0.0) {

    fun set(x: Float, y: Float): Vector {
        this.x = x.toDouble()
        this.y = y.toDouble()
        return this
    }

    fun subtract(o: Vector): Vector {
        x -= o.x
        y -= o.y
        return this
    }

    fun length() = sqrt(x * x + y * y)

    /** Scales to length 1 (a zero vector stays zero). */
    fun normalize(): Vector = setLength(1.0)

    /** Scales to [length], keeping the direction. */
    fun setLength(length: Double): Vector {
        val l = length()
        if (l > 0.0) {
            x = x / l * length
            y = y / l * length
        }
        return this
    }
}
