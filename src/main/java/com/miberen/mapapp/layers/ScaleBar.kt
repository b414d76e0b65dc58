package com.miberen.mapapp.layers

import android.content.Context
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import java.text.DecimalFormat

/**
 * A helper class for the ScaleBarLayer.
 *
 * @param length the length of the [ScaleBar]
 * @param type the measure unit
 */
class ScaleBar(length: Double, type: DistanceUnit) {

    private var length = length
    private var unit = type
    private val unitFormatter = DistanceFormatter()
    private val numberFormat = DecimalFormat("##0.##")
    private val niceSteps = intArrayOf(
        1,
        2,
        5,
        10,
        20,
        25,
        30,
        50,
        60,
        75,
        80,
        100,
        250,
        500,
        750,
        1000,
        2000,
        2500,
        5000,
        7500,
        10000,
        20000,
        50000,
        100000,
        200000,
        500000,
        1000000,
        2000000,
        5000000,
        10000000,
        100000000
    )

    enum class DistanceUnit {
        Meters,
        Foot,
        Miles
    }

    companion object {
        private const val METER_FOOT_FACTOR = 0.3048
        private const val METER_MILES_FACTOR = 1609.344
    }

    init {
        // The constructor values go through setLength, so they are converted to the display unit
        // just like later calls.
        setLength(length, type)
    }

    /**
     * Returns the first number of a nice step list
     * that will not over several [aPixel] pixels.
     *
     * @param aPixel max. number of pixels the scale bar should use
     *
     * @return -1 if no fitting step can be found
     */
    fun findNiceStep(aPixel: Int): Int {
        val len = niceSteps.size
        // niceSteps[i] / length is compared with the pixel budget, and the step before the first
        // one that exceeds it is returned. For example, with length 2.0 and aPixel 100, 250 / 2 =
        // 125 > 100, so 100 is returned. The loop starts at 1, so the first step is returned
        // whenever the second one already exceeds the budget.
        for (i in 1 until len) {
            if (niceSteps[i] / length > aPixel) return niceSteps[i - 1]
        }
        return -1
    }

    fun getLength() = length

    /**
     * Format the given [aLength] with the [ScaleBar]'s [DistanceUnit].
     *
     * @param ctx the Context used for string resources.
     * @param aLength the length
     *
     * @return the formatted length as string
     */
    fun formatLength(ctx: Context, aLength: Int): String {
        val formatter = when (unit) {
            // Feet and miles use "##0.##", which gives at most two decimals; an Int never shows
            // any.
            DistanceUnit.Meters -> UnitFormatter.formatDistance(aLength.toDouble(), true, unitFormatter)
            DistanceUnit.Foot -> unitFormatter.update(DistanceFormatter.Unit.FOOT, numberFormat.format(aLength))
            DistanceUnit.Miles -> unitFormatter.update(DistanceFormatter.Unit.MILE, numberFormat.format(aLength))
        }

        return formatter.format(ctx)
    }

    fun setLength(aLength: Double, type: DistanceUnit): ScaleBar {
        when (type) {
            DistanceUnit.Meters -> {
                this.length = aLength
                this.unit = DistanceUnit.Meters
            }
            DistanceUnit.Foot -> {
                // 0.3048 m per foot: 30.48 m becomes 100 ft.
                this.length = aLength / METER_FOOT_FACTOR
                this.unit = DistanceUnit.Foot
            }
            // For example, 10 m becomes about 32.8 ft, not about 0.0062 mi.
            DistanceUnit.Miles -> if (aLength < 12) {
                // use feet for lengths below 12
                this.length = aLength / METER_FOOT_FACTOR
                this.unit = DistanceUnit.Foot
            } else {
                // 1609.344 m per mile: 3218.688 m becomes 2 mi.
                this.length = aLength / METER_MILES_FACTOR
                this.unit = DistanceUnit.Miles
            }
        }

        return this
    }
}
