package routeapi

import geo.Route

/**
 * The answer to a route request: the calculated route first, then its alternatives.
 */
class RouteResult(val routes: List<Route>)
