package infosheet

import android.content.Context
import androidx.lifecycle.lifecycleScope
import app.coords.UnitFormatter
import app.routes.TrackManager
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sheet for a tapped track (argument "trackId"): name, length, point count and duration.
 */
class TrackInfoFragment : InfoSheetFragment<Long>() {

    override val initialInfo: Long?
        get() = arguments?.getLong("trackId", -1L)?.takeIf { it != -1L }

    /**
     * The track is read on the IO dispatcher. A track that is gone, or a result that arrives
     * after the sheet was removed, leaves the sheet as it is.
     */
    override fun showFeatureInfo(ctx: Context, featureInfo: Long) {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { TrackManager.getInstance(ctx).getTrackInfo(featureInfo) }
            if (info == null || !isAdded) return@launch
            // The duration runs from the first to the last recorded point (TrackManager's query).
            val duration = info.getData("duration") as? Long ?: 0L
            val count = info.pointCount.toInt()
            tvTitle.text = info.name
            tvDetails.text = listOf(
                ctx.getString(R.string.distanceFormat, UnitFormatter.formatDistanceDefault(info.length, null).format(ctx)),
                ctx.resources.getQuantityString(R.plurals.points, count, count),
                UnitFormatter.formatElapsedTimeText(duration)
            ).joinToString("\n")
            contentChanged()
        }
    }
}
