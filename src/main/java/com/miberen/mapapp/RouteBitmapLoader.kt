package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.coords.BitmapCache
import app.routes.RouteRepository
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlin.math.max

/**
 * Draws the preview images of stored routes (or of other items, such as tracks, whose points
 * [pointsOf] gives): the line, fitted into a small square. The images are made in the background
 * and kept in memory; [callback] is told on the main thread whether one was made and for which
 * row index.
 */
class RouteBitmapLoader(
    ctx: Context,
    private val pointsOf: (Long) -> List<AGeoPoint>? = { RouteRepository.getInstance(ctx.applicationContext).getRoutePoints(it) },
    private val callback: (Boolean, Int) -> Unit
) {

    private val appContext = ctx.applicationContext
    private val cache = BitmapCache(ctx)
    private val loading = HashSet<Long>()
    private val scope = CoroutineScope(Dispatchers.Main)
    private val size = ctx.resources.getDimensionPixelSize(R.dimen.route_preview_size)

    /**
     * The preview of route [id] when it is made; null while it is being made (then [callback]
     * gets the row [index]) or when the route has no points.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadBitmap(ctx: Context, id: Long, imageView: ImageView, index: Int = -1): Bitmap? {
        cache.get(id.toString())?.let { return it }
        if (!loading.add(id)) return null
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { drawRoute(id) }
            bmp?.let { cache.put(id.toString(), it) }
            loading.remove(id)
            callback(bmp != null, index)
        }
        return null
    }

    /** The route's points as a line in a square bitmap, north up; null without two points. */
    private fun drawRoute(id: Long): Bitmap? {
        val points = pointsOf(id)
        if (points == null || points.size < 2) return null
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        // degrees of longitude are shorter away from the equator
        val lonScale = cos(Math.toRadians((minLat + maxLat) / 2))
        val span = max(max(maxLat - minLat, (maxLon - minLon) * lonScale), 1e-9)
        val pad = size * 0.1f
        val scale = (size - 2 * pad) / span
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = (pad + ((p.longitude - minLon) * lonScale * scale)).toFloat()
            val y = (size - pad - (p.latitude - minLat) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(ContextCompat.getColor(appContext, R.color.route_preview_background))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = size / 24f
            strokeJoin = Paint.Join.ROUND
            color = ContextCompat.getColor(appContext, R.color.route_preview_line)
        }
        c.drawPath(path, paint)
        return bmp
    }
}
