package navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.coords.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.navigation.NavigationUpdateInfo

/**
 * The turn-by-turn banner over the map while navigating: the next instruction and the distance to
 * it, the remaining distance, and off-route or arrival.
 */
class NavigationOverlay(private val ctx: Context) : MapLayer() {

    private var lines: List<String> = emptyList()
    private val density = ctx.resources.displayMetrics.density
    private val background = Paint().apply { color = Color.argb(220, 33, 33, 33) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 16 * ctx.resources.displayMetrics.scaledDensity
    }

    /** Takes the state of the navigation (the caller recycles [info] afterwards). */
    fun update(info: NavigationUpdateInfo) {
        val next = info.getNextInstruction()
        lines = listOfNotNull(
            when {
                info.isDestinationReached() -> next?.turnType?.getLabel(ctx) ?: next?.text
                info.isOffRoute() -> "Off route"
                else -> listOfNotNull(
                    UnitFormatter.formatDistanceDefault(info.getDistanceToNextInstruction(), null).format(ctx),
                    next?.turnType?.getLabel(ctx) ?: next?.text
                ).joinToString("  ")
            },
            UnitFormatter.formatDistanceDefault(info.getRemainingDistance(), null).format(ctx)
        )
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (lines.isEmpty()) return
        val pad = 8 * density
        val lineHeight = text.textSize * 1.3f
        c.drawRect(0f, 0f, c.width.toFloat(), pad * 2 + lineHeight * lines.size, background)
        lines.forEachIndexed { i, line -> c.drawText(line, pad, pad + lineHeight * (i + 0.8f), text) }
    }

    override fun release() {
        lines = emptyList()
    }
}
