package geo

import app.model.RouteInfo
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction

/**
 * A route: its meta data, the route points, the optional full geometry (contour) and turn
 * instructions.
 */
class Route(
    val info: RouteInfo,
    val points: List<AGeoPoint>,
    val contour: List<AGeoPoint>? = null,
    val instructions: List<RouteInstruction>? = null
) {
    var vehicle: String? = null
    var ascend: Double = 0.0
    var descend: Double = 0.0

    val hasRoutePoints: Boolean
        get() = points.isNotEmpty()

    val hasContour: Boolean
        get() = !contour.isNullOrEmpty()

    val hasInstructions: Boolean
        get() = !instructions.isNullOrEmpty()
}
