package com.miberen.mapapp.layers

import android.os.Handler
import android.os.Looper
import app.coords.LineSimplifier
import geo.AltitudePoint
import java.util.concurrent.Executors
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Makes a path ready for drawing at every zoom level: in the background it simplifies the points
 * once per level (dropping what lies within a pixel), then tells its [Listener] on the main thread.
 */
class PathDecorator {

    interface Listener {
        fun onDecorated(pdg: PathDecorator)
    }

    var startPoint: AltitudePoint? = null
        private set

    var endPoint: AltitudePoint? = null
        private set

    @Volatile
    private var levels: List<ArrayList<AltitudePoint>>? = null

    @Volatile
    private var generation = 0

    /** Whether the paths are ready, so [buildPath] gives them. */
    val isReady: Boolean
        get() = levels != null

    /** Starts decorating [points]; [listener] hears when the paths are ready. */
    fun attach(points: List<AltitudePoint>, listener: Listener) {
        val copy = ArrayList(points)
        startPoint = copy.firstOrNull()
        endPoint = copy.lastOrNull()
        levels = null
        val gen = ++generation
        executor.execute {
            val simplifier = LineSimplifier(LineSimplifier.VectorOps.TrackSampleVectorOps(), null)
            val result = (0..MAX_LEVEL).map { level ->
                // one screen pixel at the equator, in metres, on 256-pixel tiles
                val tolerance = EARTH_CIRCUMFERENCE / (256.0 * 2.0.pow(level))
                @Suppress("UNCHECKED_CAST")
                simplifier.simplify(tolerance.toFloat(), copy as List<Any?>) as ArrayList<AltitudePoint>
            }
            mainHandler.post {
                if (gen != generation) return@post
                levels = result
                listener.onDecorated(this)
            }
        }
    }

    /**
     * The path for [zoomLevel] at [baseScale] screen pixels per tile pixel; empty until decorated.
     */
    fun buildPath(zoomLevel: Int, baseScale: Float): ArrayList<AltitudePoint> {
        val l = levels ?: return ArrayList()
        return l[(zoomLevel + log2(baseScale)).roundToInt().coerceIn(0, MAX_LEVEL)]
    }

    private companion object {
        const val MAX_LEVEL = 22
        const val EARTH_CIRCUMFERENCE = 40075016.686
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "PathDecorator").apply { isDaemon = true } }
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
