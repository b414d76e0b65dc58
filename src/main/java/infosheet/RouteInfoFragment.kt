package infosheet

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.coords.UnitFormatter
import app.routes.RouteRepository
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sheet for a tapped route (argument "routeId"): name and length, and a button to its details.
 */
class RouteInfoFragment : InfoSheetFragment<Long>() {

    override val initialInfo: Long?
        get() = arguments?.getLong("routeId", -1L)?.takeIf { it != -1L }

    /**
     * The route is read on the IO dispatcher. A route that is gone, or a result that arrives
     * after the sheet was removed, leaves the sheet as it is.
     */
    override fun showFeatureInfo(ctx: Context, featureInfo: Long) {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { RouteRepository.getInstance(ctx).getRouteInfo(featureInfo) }
            if (info == null || !isAdded) return@launch
            tvTitle.text = info.name
            tvDetails.text = ctx.getString(R.string.x_length, UnitFormatter.formatDistanceDefault(info.distance, null).format(ctx))
            showAction(R.string.details) {
                startActivity(Intent(requireContext(), P2PRouteDetailsFragmentActivity::class.java)
                    .putExtra("routeIds", longArrayOf(info.id)))
            }
            contentChanged()
        }
    }
}
