/*
 * Draws an elevation profile along the straight geodesic line between a segment's start and end,
 * using a background render thread. The surface callbacks record the size, create the thread when
 * the surface is created, and start it on the first change. When the surface is destroyed they
 * stop and join the thread, then clear the elevation source. Each frame rebuilds the paths only if
 * the segment changed, then paints a translucent backdrop, the filled area under the profile and
 * the outline.
 */
package com.miberen.mapapp.ui

import geom.PixelPoint
import geom.ProfileSegment
import app.coords.ElevationSource
import app.coords.GeoCalculator
import app.coords.Geodesy.GeodesicCalc
import app.coords.LogUtil
import app.coords.pathLineTo
import app.coords.pathMoveTo
import com.miberen.mapapp.ColorIds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.content.ContextCompat

import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.model.AGeoPoint

import java.io.File

class ElevationProfileSurfaceView(ctx: Context, attrs: AttributeSet?) : SurfaceView(ctx, attrs),
    SurfaceHolder.Callback {

    private var surfaceWidth = 0f
    private var surfaceHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    private var renderThread: RenderThread? = null

    private val appContext = ctx.applicationContext
    private val elevationSource = ElevationSource()
    private val geoCalculator = GeoCalculator()
    private val projector = GeodesicCalc()

    /**
     * Segment whose elevation profile is drawn.
     */
    var profileSegment: ProfileSegment? = null

    /**
     * Must be non-null whenever profileSegment is set, because rebuildPath dereferences it with !!
     * for every sample.
     */
    var srtmFileCache: File? = null

    private inner class RenderThread(
        private val surfaceHolder: SurfaceHolder
    ) : Thread() {

        private var running = false

        private val strokePaint: Paint
        private val fillPaint: Paint

        init {
            strokePaint = Paint().apply {
                strokeWidth = resources.getDimension(DimenIds.profileStrokeWidth)
                style = Paint.Style.STROKE
                color = ContextCompat.getColor(appContext, ColorIds.secondarySeedColor)
            }

            fillPaint = Paint().apply {
                style = Paint.Style.FILL
                color = Color.parseColor("#33126f00")
            }
        }

        private val profilePath = Path()
        private val fillPath = Path()
        private var totalDistance = 0.0
        private val tempGeoPoint = AGeoPoint()
        private val tempPoint = PixelPoint()

        /**
         * Fixed vertical scale: an elevation of 200 reaches the top edge, and anything higher gets
         * a negative y above it.
         */
        private var maxElevation = 200.0

        private var cachedSegment: ProfileSegment? = null

        /**
         * Clearing the copy forces the next frame to rebuild both paths at the new surface size.
         * Setting running before start matters, since run exits at once while running is false.
         */
        fun resumeRendering() {
            running = true
            cachedSegment = null
        }

        fun setRunning(running: Boolean) {
            this.running = running
        }

        /**
         * Rebuilds only when profileSegment no longer equals the copy taken at the end of the last
         * rebuild (none after a resize or without a segment); otherwise both paths are reused
         * unchanged.
         */
        private fun rebuildPath() {
            if (cachedSegment != null && cachedSegment == profileSegment) return

            fillPath.reset()
            profilePath.reset()

            if (profileSegment != null) {
                // The fill starts at the bottom-left corner, so after the profile points it can
                // close along the bottom edge.
                fillPath.moveTo(0f, surfaceHeight)

                val start = profileSegment!!.start
                val end = profileSegment!!.end
                totalDistance = geoCalculator.distance(start, end)
                val bearing = geoCalculator.bearing(start, end)
                // For a total of 1000 the step is 20, and the loop condition lets run reach 1020,
                // giving typically 52 samples. The last sample lies one step past the end, so its
                // x exceeds surfaceWidth.
                val step = totalDistance / 50
                var run = 0.0
                var point = 0
                while (run <= totalDistance + step) {
                    projector.destinationPoint(start, run, bearing, tempGeoPoint)
                    val elev = elevationSource.getElevation(srtmFileCache!!, tempGeoPoint)
                    // The distance run goes in as the lon argument, so x is the fraction of
                    // totalDistance covered, scaled to the width.
                    toCanvasPoint(run, elev, tempPoint, totalDistance, maxElevation)

                    when (point) {
                        0 -> profilePath.pathMoveTo(tempPoint)
                        else -> {
                            profilePath.pathLineTo(tempPoint)
                        }
                    }

                    fillPath.pathLineTo(tempPoint)

                    run += step
                    point++
                    // a segment of zero length has its one point
                    if (step == 0.0) break
                }
                fillPath.lineTo(surfaceWidth, surfaceHeight)
                fillPath.close()

                if (cachedSegment == null) {
                    cachedSegment = ProfileSegment()
                }
                // A copy is kept rather than the reference, so that changes to the same segment
                // object still fail the equality check and trigger a rebuild.
                cachedSegment!!.copyFrom(profileSegment!!)
            } else {
                // no segment: flat line through the vertical center
                cachedSegment = null
                profilePath.moveTo(0f, centerY)
                profilePath.lineTo(surfaceWidth, centerY)
            }
        }

        override fun run() {
            while (running) {
                // While the surface is invalid the loop spins without drawing or sleeping.
                if (!surfaceHolder.surface.isValid) continue

                rebuildPath()

                val canvas =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) surfaceHolder.lockHardwareCanvas()
                    else
                        surfaceHolder.lockCanvas()
                if (canvas != null) {
                    // Covers the whole canvas with black at alpha 0x99 before the fill and stroke
                    // are painted over it.
                    canvas.drawARGB(0x99, 0, 0, 0)
                    canvas.drawPath(fillPath, fillPaint)
                    canvas.drawPath(profilePath, strokePaint)

                    surfaceHolder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }

    init {
        // Registers this view so the surface lifecycle drives creation, start and shutdown of the
        // render thread.
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceWidth = width.toFloat()
        surfaceHeight = height.toFloat()
        centerX = surfaceWidth / 2
        centerY = surfaceHeight / 2
        renderThread?.resumeRendering()
        // A surface can change more than once, but a thread starts only once.
        if (renderThread?.state == Thread.State.NEW) renderThread?.start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Each new surface gets a fresh thread; the previous one has already been joined in
        // surfaceDestroyed.
        renderThread = RenderThread(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        // Repeats stop and join until join finishes without InterruptedException, so the thread is
        // finished before the elevation source is cleared.
        while (retry) {
            try {
                renderThread?.setRunning(false)
                renderThread?.join()
                elevationSource.clear()
                retry = false
            } catch (e: InterruptedException) {
                LogUtil.logExceptionTagged(e)
            }
        }
    }

    private fun toCanvasPoint(
        lon: Double,
        elevation: Double,
        point: PixelPoint,
        totLon: Double,
        maxElev: Double
    ) {
        // Example: run 500 of 1000 on width 800 gives x 400; elevation 100 with max 200 on height
        // 400 gives y 200, measured up from the bottom.
        point.x = (lon / totLon * surfaceWidth).toFloat()
        point.y = surfaceHeight - (elevation / maxElev * surfaceHeight).toFloat()
    }

}
