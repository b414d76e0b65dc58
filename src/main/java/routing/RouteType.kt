package routing

import android.content.Context
import com.miberen.mapapp.StringIds

/**
 * The ways of travel a route is calculated for; [key] names the type in routing requests.
 */
enum class RouteType(val key: String) {
    CAR("car"),
    BIKE("bike"),
    FOOT("foot");

    fun getLabel(ctx: Context): String = ctx.getString(
        when (this) {
            CAR -> StringIds.routeTypeCar
            BIKE -> StringIds.routeTypeBike
            FOOT -> StringIds.routeTypeFoot
        }
    )

    companion object {
        /** The type named [key], or null. */
        fun fromKey(key: String?): RouteType? = values().firstOrNull { it.key == key }
    }
}
