package app.coords

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Rounding helpers for grids, scales and angles.
 */
object GridMath {

    /** The remainder in 0 until [divisor], also for negative values: -10 mod 360 gives 350. */
    fun modulo(value: Float, divisor: Int): Float = ((value % divisor) + divisor) % divisor

    /** The power of ten of [value]'s leading digit: 3400 gives 3, 0.05 gives -2, and 0 gives 0. */
    fun exponent(value: Double): Int = if (value == 0.0) 0 else floor(log10(abs(value))).toInt()

    /** [value] rounded to [decimals] places, halves up. */
    fun round(value: Double, decimals: Int): Double {
        val factor = 10.0.pow(decimals)
        return (value * factor).roundToLong() / factor
    }

    /** The largest multiple of [step] not above [value]. */
    fun floorToStep(value: Double, step: Double): Double = floor(value / step) * step

    /** The smallest multiple of [step] not below [value]. */
    fun ceilToStep(value: Double, step: Double): Double = ceil(value / step) * step
}
