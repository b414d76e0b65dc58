package geom

import com.miberen.mapapp.model.AGeoPoint

/**
 * The straight line from [start] to [end] whose elevation profile is drawn.
 */
class ProfileSegment(val start: AGeoPoint = AGeoPoint(), val end: AGeoPoint = AGeoPoint()) {

    fun copyFrom(other: ProfileSegment) {
        start.set(other.start)
        end.set(other.end)
    }

    override fun equals(other: Any?) = other is ProfileSegment && other.start == start && other.end == end

    override fun hashCode() = 31 * start.hashCode() + end.hashCode()
}
