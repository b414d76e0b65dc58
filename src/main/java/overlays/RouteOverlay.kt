package overlays

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.layers.MapLayer

/**
 * A layer that marks a part of a route (a point or an outline) on a map; [id] tells such layers
 * apart.
 */
abstract class RouteOverlay(ctx: Context, val id: Long) : MapLayer() {

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, ColorIds.routeSection)
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 2 * ctx.resources.displayMetrics.density
    }
}
