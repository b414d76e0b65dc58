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

    /** Length (m) per surface (e.g. "asphalt") along the route, when the route service tells them. */
    var surfaces: Map<String, Double>? = null

    /** Length (m) per road class (e.g. "residential") along the route, when the route service tells them. */
    var roadClasses: Map<String, Double>? = null

    val hasRoutePoints: Boolean
        get() = points.isNotEmpty()

    val hasContour: Boolean
        get() = !contour.isNullOrEmpty()

    val hasInstructions: Boolean
        get() = !instructions.isNullOrEmpty()

    /** The full geometry when its points carry altitudes, else null. */
    fun getElevationPoints(): List<AGeoPoint>? = contour?.takeIf { c -> c.isNotEmpty() && c.all { it.hasAltitude } }
}
