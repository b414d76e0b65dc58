package app.coords

import android.content.Context

/**
 * A formatted number and its unit, as [UnitFormatter] fills them in. One instance can be reused
 * for many values. Unit labels are fixed strings.
 */
class DistanceFormatter(private var unit: Unit = Unit.CUSTOM, valueText: String = "") {

    /** The number alone, without its unit. */
    var valueText: String = valueText
        private set

    /** NORMAL puts a space between value and label, SHORT does not. */
    enum class Style { NORMAL, SHORT }

    /** CUSTOM has no label: no unit is set, or the user picks none. */
    enum class Unit(val label: String) {
        M("m"), KM("km"), FOOT("ft"), YARD("yd"), MILE("mi"), NAUTICAL_MILE("NM"),
        KMH("km/h"), MPH("mph"), KNOTS("kn"),
        AREA_QM("m²"), AREA_QKM("km²"), AREA_HECTAR("ha"),
        AREA_SQUAREFOOT("ft²"), AREA_ACRE("ac"), AREA_SQUAREMILE("mi²"),
        DEGREES("°"), MILS_NATO_6400("mil"), MILS_NAUTICAL("mil"),
        ACCELERATIONS("m/s²"),
        TIME_DURATION_DD_HH("d"), TIME_DURATION_HH_MM("h"), TIME_DURATION_MM_SS("min"),
        TIME_DURATION_HH_MM_SS("h"), TIME_MOMENT_HH_MM(""),
        BYTES("B"), KILOBYTES("KB"), MEGABYTES("MB"), GIGABYTES("GB"), TERABYTES("TB"), PETABYTES("PB"),
        BPS("bps"), KBPS("kbps"), MBPS("Mbps"), GBPS("Gbps"),
        CUSTOM("")
    }

    /** Sets unit and value and returns this. */
    fun update(unit: Unit, valueText: String): DistanceFormatter {
        this.unit = unit
        this.valueText = valueText
        return this
    }

    /** The value with its label, e.g. "1.50 km"; the degree sign is never spaced ("45°"). */
    fun format(ctx: Context, style: Style = Style.NORMAL): String = text(style)

    override fun toString(): String = text(Style.NORMAL)

    private fun text(style: Style): String = when {
        unit.label.isEmpty() -> valueText
        style == Style.SHORT || unit == Unit.DEGREES -> valueText + unit.label
        else -> "$valueText ${unit.label}"
    }
}
