package app.routing

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.SingletonHolder
import routeapi.RouteProvider
import routing.RouteType

/**
 * The routing services the app knows, and the one selected (preference "routeprovider_id").
 */
class RouteProviderManager private constructor(ctx: Context) {

    /** The services; for now the app's own routing service. */
    val providers: List<RouteProvider> = listOf(
        RouteProvider(DEFAULT_PROVIDER_ID, "MapApp routing", RouteType.values().toList())
    )

    private var selected: RouteProvider? =
        findProvider(PreferenceManager.getDefaultSharedPreferences(ctx).getString("routeprovider_id", null))
            ?: providers.first()

    private fun findProvider(id: String?): RouteProvider? = providers.firstOrNull { it.id == id }

    /** Selects the service with [id]; an unknown id keeps the current one. */
    fun selectProvider(id: String) {
        findProvider(id)?.let { selected = it }
    }

    /** The selected service, or null when there is none. */
    fun getSelectedProvider(): RouteProvider? = selected

    companion object : SingletonHolder<RouteProviderManager, Context>(::RouteProviderManager) {
        const val DEFAULT_PROVIDER_ID = "mapapp"
    }
}
