package util

import android.graphics.Matrix

/**
 * Linear interpolation between the values of two matrices.
 */
class MatrixInterpolation(from: Matrix? = null, to: Matrix? = null) {
    private val start = FloatArray(9)
    private val end = FloatArray(9)

    init {
        if (from != null && to != null) set(from, to)
    }

    fun set(from: Matrix, to: Matrix) {
        from.getValues(start)
        to.getValues(end)
    }

    /** The values at [t] (0 = from, 1 = to) into [out]. */
    fun interpolate(t: Float, out: FloatArray) {
        for (i in 0 until 9) out[i] = start[i] + (end[i] - start[i]) * t
    }
}
