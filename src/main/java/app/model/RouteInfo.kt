package app.model

import com.miberen.mapapp.model.MapItem

/**
 * Meta data of a stored route (a row of the routes table): name, description, activity, length,
 * point count, time; a folder when [isVisible] is set.
 */
class RouteInfo(id: Long, name: String?) : MapItem(id, name, false) {

    var activity: String? = null
    var description: String? = null
    var icon: Int = 0

    /** Length in metres. */
    var distance: Double = 0.0

    /** Number of route points. */
    var points: Int = 0

    /**
     * Time (ms): of creation or last change of a stored route; the travel time of a calculated one
     * (stored as its route time).
     */
    var time: Long = 0
    var imported: Boolean = false

    /** The kind of route (column type of the routes table), e.g. 4 for one of the route planner. */
    var type: Int = 0
    var parentId: Long = -1
    var globalId: Long = -1
    var elevation: Int = 0
    var source: Int = 0
    var hasElevation: Boolean = false
    var hasContour: Boolean = false
    var hasInstructions: Boolean = false
}
