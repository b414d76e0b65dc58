package app.coords

/**
 * Base class for providing points on a path.
 *
 */
abstract class PathProvider {

    /**
     * Flag to mark if move has finished.
     */
    var finished = false

    var enabled: Boolean = false

    /**
     * Optional listener.
     */
    var listener: PathDistanceInterpolator.ExtraInterpolator? = null

    /**
     * Calculate a point on the path. If the optional old point is
     * given, it can be re-used as results point.
     *
     * @param dist       The distance.
     * @param reuse The optional old point to re-use.
     * @return The point on the path.
     */
    abstract fun getPointOnPath(dist: Any, reuse: InterpolationResult? = null): InterpolationResult

    /**
     * Prepare the given result point by setting the given time and
     * marking it as prepared.
     *
     * @param reuse The result point.
     * @param time The time.
     */
    protected fun prepare(reuse: InterpolationResult, time: Long) {
        reuse.time = time
        reuse.prepared = true
    }

}
