/*
 * Extends MapItem with track metadata: length, zoom range, timestamp, color, description, point
 * count and several status flags. It also nests a record of id, name, timestamp and start and end
 * times. The full constructor trims description and color and turns null into an empty string. The
 * short constructor uses id -1, -1 for the numeric fields and time 0.
 */
package com.miberen.mapapp.model

/**
 * Container class for track meta data (name, time, length...).
 *
 */
open class TrackInfo : MapItem {

    val length: Double

    val minZoom: Int

    val maxZoom: Int

    val time: Long

    var color: String
    var description: String

    var pointCount: Long

    var isHidden: Boolean = false

    var isActive: Boolean = false

    var isFavorite: Boolean = false

    var isSaved: Boolean = false

    var isMarked: Boolean = false

    var isLocked: Boolean = false

    constructor(
        id: Long,
        name: String,
        description: String?,
        color: String?,
        length: Double,
        pointCount: Int,
        minZoom: Int,
        maxZoom: Int,
        timestamp: Long
    ) : super(id, name, false) {
        this.length = length
        this.minZoom = minZoom
        this.maxZoom = maxZoom
        this.description = description?.trim()?.toString() ?: ""
        this.time = timestamp
        // The point count is taken as Int but stored widened to Long.
        this.pointCount = pointCount.toLong()
        this.color = color?.trim()?.toString() ?: ""
    }

    constructor(name: String, description: String?, color: String?)
            : this(-1, name, description, color, -1.0, -1, -1, -1, 0)

    override fun toString(): String {
        return name
    }

    companion object

    /**
     * TrackRecord does not extend MapItem. Its start and end times stay 0 until set.
     */
    class TrackRecord(val id: Long, val name: String, val timestamp: Long) {
        var startTime: Long = 0L
        var endTime: Long = 0L
    }
}
