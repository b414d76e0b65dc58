package nav

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction

/**
 * A route to navigate: its path and the turn instructions along it. An instruction covers the path
 * from its point [RouteInstruction.segmentIndex] to its point [RouteInstruction.pointIndex] (as a
 * stored route keeps them, see RouteRepository.getRouteInstructions) and is given at the first.
 */
class NavRoute(val points: List<AGeoPoint>, val instructions: List<RouteInstruction>)
