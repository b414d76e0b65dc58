package app.geo

import com.miberen.mapapp.model.BBox84

/**
 * A box in the units of a coordinate system: from ([minX], [minY]) to ([maxX], [maxY]), in the
 * system of EPSG code [crsId] (0 when not known).
 */
class Filter(var minX: Double = 0.0, var minY: Double = 0.0, var maxX: Double = 0.0, var maxY: Double = 0.0, var crsId: Int = 0) {
    fun set(minX: Double, minY: Double, maxX: Double, maxY: Double): Filter {
        this.minX = minX
        this.minY = minY
        this.maxX = maxX
        this.maxY = maxY
        return this
    }

    /** Takes the box of [box] in degrees (EPSG:4326). */
    fun fromBox(box: BBox84): Filter {
        crsId = 4326
        return set(box.west, box.south, box.east, box.north)
    }
}
