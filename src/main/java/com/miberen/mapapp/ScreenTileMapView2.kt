/*
 * Draws a Web Mercator tile map with overlay layers on a view, and turns touches into pan, pinch
 * zoom, rotation and double-tap zoom. The map state is a geographic centre, an integer zoom level
 * and tileMatrix, which maps a plane (where the centre's world pixel sits at the view centre) onto
 * the screen; geoToScreen and pixelToGeo go through all three. Pan, pinch and rotation change only
 * the matrix. At the end of a pinch the listener reads the point now at the view centre, resets
 * the matrix to base scale and rotation, and stores that point as the new centre with the new zoom
 * level. onDraw draws the tiles covered by the inverted screen corners, then the overlays sorted
 * by position and z-index, then the view overlays.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.coords.CoordFormat
import com.miberen.mapapp.layers.BoundingBoxLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import geom.PixelPoint
import gestures.GestureListener
import gestures.MapGestureDetector
import util.DrawState
import app.coords.GridMath
import util.MatrixInterpolation
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

/**
 * The map: the tiles of [layer] in Web Mercator at [zoomLevel] around a centre, and the overlay
 * layers over them, panned, pinched, rotated and double-tapped by the user.
 *
 * The tiles are placed on a plane where the centre's world pixel sits at the view's centre;
 * [tileMatrix] maps that plane onto the screen (scale, rotation, and the offsets of a running
 * gesture).
 */
class ScreenTileMapView2(context: Context, attrs: AttributeSet?) : View(context, attrs), MapView {

    /** Told of the user's changes to the map. */
    interface ViewCallback {
        /**
         * Given the map's total rotation in degrees, negated, after each rotation step.
         */
        fun onRotation(angle: Float)

        fun onScrollBegin(x: Float, y: Float)

        /**
         * Called with the new level by setZoomLevel and at the end of a zoom animation, and only
         * when the level differs.
         */
        fun onZoomChanged(zoom: Int)
    }

    var viewCallback: ViewCallback? = null

    /** The base map. */
    var layer: TiledMapLayer? = null
        set(value) {
            field = value
            // Clamps the current zoom into the new layer's range, e.g. zoom 8 with a layer of
            // 10..18 becomes 10; no onZoomChanged is sent for this.
            value?.let { zoomLevel = zoomLevel.coerceIn(it.minZoomLevel, it.maxZoomLevel) }
            // Null unless the layer is a BaseTiledMapLayer with a config, and then onDraw draws no
            // attribution text.
            attribution = (value as? BaseTiledMapLayer)?.getTileLayerConfig(context)?.let { context.getString(it.resId) }
            invalidate()
        }

    /** A tiled layer drawn over the base map with its opacity; null for none. */
    var tiledOverlay: TiledMapLayer? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Whether the map is limited to the area of its base map (which has a bounding box). */
    fun isRestricted() = layer?.boundingBox != null

    /**
     * Whole tile zoom level; pinch scale between levels lives only in tileMatrix until the gesture
     * settles.
     */
    override var zoomLevel = 8
        private set

    /**
     * Degrees, summed by onRotate and applied again each time the matrix is reset.
     */
    override var mapRotation = 0f
        private set

    /**
     * At least 1, so on a density-2 screen a 256-pixel tile covers 512 screen pixels.
     */
    override var baseScale = max(1f, resources.displayMetrics.density)
        private set

    /** Tiles are never drawn larger than their layer's highest zoom level gives. */
    override val overZoomFactor = 1f

    /** A zoom animation is running. */
    var isZooming = false
        private set

    private var animatingRotation = false

    /**
     * Filled by the interpolation on each animation frame and then copied into tileMatrix.
     */
    private val matrixValues = FloatArray(9)

    private val viewCenterX get() = width / 2f

    private val centerY get() = height / 2f

    /**
     * Scratch point shared by pixelToGeo callers, metersPerPixel, fillBoundingBox and the
     * animation; its content is only valid until the next of these calls.
     */
    private val tempGeoPoint = AGeoPoint()

    /** The geographic point at the plane's origin (the view's centre when no gesture runs). */
    private val center = AGeoPoint(46.8, 8.2)

    /**
     * Kept sorted by layerComparator; drawn after the tiles and before the view overlays.
     */
    private val overlays = ArrayList<MapLayer>()

    private var attribution: String? = null

    /** Loads the tiles; a tile that arrives redraws the map. */
    val tileCache = TileCache(context) { postInvalidate() }

    private val gestures = MapGestureDetector(context, ZoomGestureListener()).apply {
        // A double tap zooms in one level, keeping the tapped point in place.
        onDoubleTap = { x, y -> zoomAround(x, y, 1) }
    }

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val missingPaint = Paint().apply { color = Color.rgb(224, 224, 220) }
    private val failedPaint = Paint().apply {
        color = Color.rgb(200, 120, 120)
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 11f * resources.displayMetrics.density
    }
    private val tileRect = RectF()
    private val inverse = Matrix()
    private val points = FloatArray(8)

    /**
     * Falls back to 256 when no base layer is set.
     */
    private val tileSize get() = layer?.tileSize ?: 256

    /**
     * World width in pixels at a zoom: 256-pixel tiles at zoom 8 give 256 * 256 = 65536.
     */
    private fun worldSize(zoom: Int = zoomLevel) = tileSize * 2.0.pow(zoom)

    /**
     * Longitude -180 gives 0 and longitude 0 gives half the world width.
     */
    private fun worldX(lon: Double) = (lon + 180.0) / 360.0 * worldSize()

    private fun worldY(lat: Double): Double {
        // Clamping keeps tan and cos finite; latitude 0 gives half the world size and the limit
        // latitude gives 0.
        val phi = Math.toRadians(lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return (1 - ln(tan(phi) + 1 / cos(phi)) / Math.PI) / 2 * worldSize()
    }

    /**
     * Drops any pan or pinch offset, so callers must first store the point under the view centre
     * as the centre, as setZoomLevel and the animation end do.
     */
    private fun resetMatrix() = synchronized(tileMatrix) {
        val scale = baseScale * overZoomFactor
        tileMatrix.setScale(scale, scale, viewCenterX, centerY)
        tileMatrix.postRotate(mapRotation, viewCenterX, centerY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skipped on the first layout, when there is no old plane to read the centre from.
        if (oldw > 0 && oldh > 0) {
            // the point at the old view centre, read on the old plane, becomes the new centre
            synchronized(tileMatrix) { tileMatrix.preTranslate(oldw / 2f - viewCenterX, oldh / 2f - centerY) }
            pixelToGeo(oldw / 2f, oldh / 2f, tempGeoPoint)
            center.set(tempGeoPoint.latitude, tempGeoPoint.longitude).normalize()
        }
        // Scale and rotation are re-anchored on the new view centre.
        resetMatrix()
    }

    /** While false, touches do not pan, zoom or turn the map (e.g. while measuring). */
    var gesturesEnabled = true

    /**
     * Returns false while gestures are disabled, so the touch goes on to other handlers.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = gesturesEnabled && gestures.onTouchEvent(event)

    /** Asks the runtime to free memory the map no longer uses (e.g. after an editing layer left). */
    fun runGc() {
        System.gc()
    }

    /**
     * Ground width of one world pixel at the latitude of the view centre, divided by the screen
     * scale: at the equator, zoom 0, 256-pixel tiles and scale 1 this is about 40075017 / 256 =
     * 156543 m.
     */
    override val metersPerPixel: Double
        get() = EARTH_CIRCUMFERENCE * cos(Math.toRadians(getMapCenter(tempGeoPoint).latitude)) /
                worldSize() / (baseScale * overZoomFactor)

    override fun geoToScreen(lat: Double, lon: Double, out: PixelPoint): PixelPoint {
        // Plane coordinates are the world pixel relative to the centre's world pixel, shifted to
        // the view centre; the matrix then gives screen pixels.
        points[0] = (worldX(lon) - worldX(center.longitude) + viewCenterX).toFloat()
        points[1] = (worldY(lat) - worldY(center.latitude) + centerY).toFloat()
        synchronized(tileMatrix) { tileMatrix.mapPoints(points, 0, points, 0, 1) }
        return out.set(points[0], points[1])
    }

    /**
     * Inverse of geoToScreen: the inverted matrix gives plane coordinates, which become world
     * pixels and then latitude and longitude.
     */
    override fun pixelToGeo(x: Float, y: Float, out: AGeoPoint): AGeoPoint {
        points[0] = x
        points[1] = y
        synchronized(tileMatrix) {
            tileMatrix.invert(inverse)
            inverse.mapPoints(points, 0, points, 0, 1)
        }
        val wx = points[0] - viewCenterX + worldX(center.longitude)
        val wy = points[1] - centerY + worldY(center.latitude)
        // Inverse Mercator: wy at half the world size gives sinh(0) = 0, so latitude 0.
        val lat = Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * wy / worldSize()))))
        return out.set(lat, wx / worldSize() * 360.0 - 180.0).normalize()
    }

    override fun getMapCenter(out: AGeoPoint) = pixelToGeo(viewCenterX, centerY, out)

    override fun fillBoundingBox(out: BBox84): BBox84 {
        val corners = floatArrayOf(0f, 0f, width.toFloat(), 0f, 0f, height.toFloat(), width.toFloat(), height.toFloat())
        // Start at the opposite extremes so the first corner sets all four bounds; with rotation
        // the box encloses the turned view.
        var north = -90.0
        var south = 90.0
        var east = -180.0
        var west = 180.0
        for (i in 0 until 4) {
            pixelToGeo(corners[2 * i], corners[2 * i + 1], tempGeoPoint)
            north = max(north, tempGeoPoint.latitude)
            south = min(south, tempGeoPoint.latitude)
            east = max(east, tempGeoPoint.longitude)
            west = min(west, tempGeoPoint.longitude)
        }
        out.set(north, east, south, west)
        return out
    }

    /**
     * Also resets the matrix, so any offset of a running gesture is dropped.
     */
    override fun setMapCenter(lat: Double, lon: Double) {
        center.set(lat, lon).normalize()
        resetMatrix()
        invalidate()
    }

    override fun setZoomLevel(zoom: Int) {
        // Without a base layer the zoom is clamped to 0..MAX_ZOOM.
        val z = layer?.let { zoom.coerceIn(it.minZoomLevel, it.maxZoomLevel) } ?: zoom.coerceIn(0, MAX_ZOOM)
        // Read before the zoom changes, because pixelToGeo depends on zoomLevel through worldSize;
        // re-centring on it afterwards keeps the same place at the view centre.
        getMapCenter(tempGeoPoint)
        val changed = z != zoomLevel
        zoomLevel = z
        setMapCenter(tempGeoPoint)
        if (changed) viewCallback?.onZoomChanged(zoomLevel)
    }

    /** Zooms by [delta] levels keeping the point under (x, y) in place. */
    fun zoomAround(x: Float, y: Float, delta: Int) {
        // A new point, because setZoomLevel overwrites tempGeoPoint.
        val anchor = pixelToGeo(x, y, AGeoPoint())
        setZoomLevel(zoomLevel + delta)
        // After centring on the anchor, the point at the mirror of (x, y) about the view centre
        // becomes the centre, which moves the anchor back under (x, y): tap (100, 200) in a 400 x
        // 800 view, the point at (300, 600) is centred and the anchor shifts by (-100, -200).
        setMapCenter(anchor)
        pixelToGeo(2 * viewCenterX - x, 2 * centerY - y, tempGeoPoint)
        setMapCenter(tempGeoPoint)
    }

    override fun getZoomLevelForBBox(bbox: BBox84): Int {
        val scale = baseScale * overZoomFactor
        val maxZoom = layer?.maxZoomLevel ?: MAX_ZOOM
        // The view size is passed in tile pixels, i.e. screen pixels divided by the screen scale.
        return CoordFormat.TrackDistance.calculateZoom(bbox, (width / scale).toInt(), (height / scale).toInt(), tileSize, maxZoom, maxZoom)
    }

    // What the drawn layers ask of the map: lines cut to the view, the view's bounds,
    // zoom levels on other scales, a box outlined by the map, and layout changes.

    override val uniqueTileZoomLevel: Int
        get() {
            // Smallest zoom whose scaled world covers the longer view side: 1920 px at scale 3
            // with 256-pixel tiles gives 768 at zoom 0, 1536 at zoom 1 and 3072 at zoom 2, so 2.
            val viewSize = max(width, height)
            var z = 0
            while (z < MAX_ZOOM && worldSize(z) * baseScale * overZoomFactor < viewSize) z++
            return z
        }

    override val zoomLevelAdjustedToESPGS3857: Int
        get() = zoomLevel + log2(tileSize / 256.0).roundToInt()

    override fun getViewBounds(out: Rect): Rect {
        out.set(0, 0, width, height)
        return out
    }

    override fun lineToPixels(lat0: Double, lon0: Double, lat1: Double, lon1: Double, p0: PixelPoint, p1: PixelPoint, clip: Boolean): Boolean {
        geoToScreen(lat0, lon0, p0)
        geoToScreen(lat1, lon1, p1)
        // Without clipping both points are returned unclipped, even off screen.
        if (!clip) return true
        // Liang-Barsky: the part of p0 + t (p1 - p0), t in 0..1, inside the view
        val dx = p1.x - p0.x
        val dy = p1.y - p0.y
        var t0 = 0f
        var t1 = 1f
        val ps = floatArrayOf(-dx, dx, -dy, dy)
        val qs = floatArrayOf(p0.x, width - p0.x, p0.y, height - p0.y)
        for (i in 0 until 4) {
            // The segment is parallel to this edge; if it lies outside it, nothing is visible.
            if (ps[i] == 0f) {
                if (qs[i] < 0) return false
            } else {
                val t = qs[i] / ps[i]
                // Edges the segment enters raise t0 and edges it leaves lower t1. Example: p0
                // (-50, 10), p1 (50, 10) in a 100-wide view gives t0 0.5 and t1 1, so p0 becomes
                // (0, 10).
                if (ps[i] < 0) t0 = max(t0, t) else t1 = min(t1, t)
            }
        }
        if (t0 > t1) return false
        // p0's coordinates are kept because p0 is overwritten before p1 is computed from them.
        val x0 = p0.x
        val y0 = p0.y
        p0.set(x0 + t0 * dx, y0 + t0 * dy)
        p1.set(x0 + t1 * dx, y0 + t1 * dy)
        return true
    }

    /**
     * One layer for all boxes: it is added once, and later calls give it a new box.
     */
    private val bboxLayer by lazy { BoundingBoxLayer(context) }

    override fun drawBBox(bbox: BBox84) {
        bboxLayer.setBbox(BBox84(bbox))
        addOverlay(bboxLayer)
    }

    /**
     * True until the next onDraw finishes, which layers read through needsRedraw.
     */
    private var layoutChanged = true

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) layoutChanged = true
    }

    override fun needsRedraw() = layoutChanged

    /**
     * Read by layerComparator; a layer with no entry sorts as Position.DEFAULT.
     */
    private val positions = HashMap<MapLayer, MapView.Position>()

    /**
     * Drawn after all map overlays, in the order they were added, and never sorted.
     */
    private val views = ArrayList<MapLayer>()

    override fun addOverlay(layer: MapLayer, position: MapView.Position) {
        // A layer already present is not added again and keeps its first position.
        if (layer !in overlays) {
            overlays.add(layer)
            positions[layer] = position
            overlays.sortWith(layerComparator)
        }
        invalidate()
    }

    override fun addViewOverlay(layer: MapLayer) {
        if (layer !in views) views.add(layer)
        invalidate()
    }

    override fun removeOverlay(layer: MapLayer): Boolean {
        // The view list is searched only when the layer was not a map overlay; release is called
        // only on a real removal.
        val removed = overlays.remove(layer) || views.remove(layer)
        positions.remove(layer)
        if (removed) layer.release()
        invalidate()
        return removed
    }

    override val mapOverlays: List<MapLayer>
        get() = overlays

    override val viewOverlays: List<MapLayer>
        get() = views

    override fun invalidateMap() {
        // Sorting again lets changed z-indexes take effect.
        overlays.sortWith(layerComparator)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(240, 240, 236))
        // Both tile layers add to these counters in the same frame.
        drawState.tilesDrawn = 0
        drawState.tilesMissing = 0
        layer?.let { drawTiles(canvas, it) }
        tiledOverlay?.let { drawTiles(canvas, it) }
        // Map overlays first, then view overlays, in one new list per frame.
        for (overlay in overlays + views) {
            if (overlay.isVisible) overlay.draw(canvas, this, MapLayer.DrawTarget.Screen, null)
        }
        attribution?.let { canvas.drawText(it, textPaint.textSize / 2, height - textPaint.textSize / 2, textPaint) }
        layoutChanged = false
    }

    private fun drawTiles(canvas: Canvas, tiles: TiledMapLayer) {
        val size = tiles.tileSize
        val count = 1L shl zoomLevel
        // Offset from plane coordinates to world pixels; world x 1000 in a 400-wide view gives cx
        // 800.
        val cx = worldX(center.longitude) - viewCenterX
        val cy = worldY(center.latitude) - centerY
        // the screen's corners on the plane give the range of tiles to draw
        val corners = floatArrayOf(0f, 0f, width.toFloat(), 0f, 0f, height.toFloat(), width.toFloat(), height.toFloat())
        synchronized(tileMatrix) {
            tileMatrix.invert(inverse)
            inverse.mapPoints(corners)
        }
        val xs = corners.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = corners.filterIndexed { i, _ -> i % 2 == 1 }
        drawState.zoom = zoomLevel
        // Plane x plus cx gives a world pixel, and dividing by the tile size gives the tile
        // column: plane x 0 with cx 800 and 256-pixel tiles is column 3.
        drawState.minX = floor((xs.min() + cx) / size).toLong()
        drawState.maxX = floor((xs.max() + cx) / size).toLong()
        // Rows are clamped to 0..count-1 because there are no tiles above or below the world;
        // columns are not clamped and wrap below.
        drawState.minY = max(0L, floor((ys.min() + cy) / size).toLong())
        drawState.maxY = min(count - 1, floor((ys.max() + cy) / size).toLong())
        // Opacity is a percentage: 50 gives alpha 127; without one, 100 gives 255.
        tilePaint.alpha = ((tiles as? BaseTiledMapLayer)?.opacity ?: 100f).times(2.55f).toInt().coerceIn(0, 255)
        canvas.save()
        // The tile rectangles are in plane coordinates, so the canvas takes the same matrix as
        // geoToScreen.
        synchronized(tileMatrix) { canvas.concat(tileMatrix) }
        for (ty in drawState.minY..drawState.maxY) {
            for (tx in drawState.minX..drawState.maxX) {
                tileRect.set((tx * size - cx).toFloat(), (ty * size - cy).toFloat(), 0f, 0f)
                tileRect.right = tileRect.left + size
                tileRect.bottom = tileRect.top + size
                // x wraps around the globe
                val cached = tileCache.get(MapTile(tiles, Math.floorMod(tx, count), ty, zoomLevel))
                val bitmap = cached?.bitmap
                // A recycled bitmap is treated as missing.
                if (bitmap != null && !bitmap.isRecycled) {
                    canvas.drawBitmap(bitmap, null, tileRect, tilePaint)
                    drawState.tilesDrawn++
                } else {
                    // an overlay's missing tiles leave the map under it visible
                    if (!tiles.isOverlay) canvas.drawRect(tileRect, missingPaint)
                    // An entry without a usable bitmap also gets a cross over the grey square; a
                    // tile with no entry gets only the square.
                    if (cached != null && !tiles.isOverlay) {
                        canvas.drawLine(tileRect.left, tileRect.top, tileRect.right, tileRect.bottom, failedPaint)
                        canvas.drawLine(tileRect.right, tileRect.top, tileRect.left, tileRect.bottom, failedPaint)
                    }
                    drawState.tilesMissing++
                }
            }
        }
        canvas.restore()
    }

    /** Tiles drawn and missing in the last frame (of the base map and the tiled overlay). */
    val lastFrame: DrawState.State
        get() = drawState

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The tile cache is released when the view leaves its window.
        tileCache.release()
    }

    /**
     * Sorted by position first, then by zIndex within a position.
     */
    private val layerComparator = compareBy<MapLayer>({ positions[it] ?: MapView.Position.DEFAULT }, { it.zIndex })

    private val drawState by lazy { DrawState.State() }

    private val mapMatrixInterpolation by lazy { MatrixInterpolation() }

    /**
     * Also the lock held for each read and write of the matrix.
     */
    private val tileMatrix by lazy { Matrix() }

    private val zoomAnimDstMatrix by lazy { Matrix() }

    /**
     * Applies each gesture step to tileMatrix at once; at the end of a pinch animateToZoomLevel
     * turns the summed scale into whole zoom levels.
     */
    inner class ZoomGestureListener : GestureListener {
        /**
         * Product of all scale steps since onScaleBegin, e.g. steps 1.2 and 1.5 give 1.8.
         */
        private var scaleFactor: Float = 1.0f
        /**
         * Chooses an animated or an immediate settle; onScaleBegin sets it, the animation end sets
         * it from isZoomingStatic.
         */
        var animateZoom: Boolean = false

        private var zoomDelta: Int = 0
        private var targetZoom: Int = 0

        override val rotationEnabled: Boolean
            get() = true

        override fun onRotate(pivotX: Float, pivotY: Float, amount: Float): Boolean {
            if (!isDrawEnabledStatic) {
                return false
            }
            synchronized(tileMatrix) {
                tileMatrix.postRotate(amount, pivotX, pivotY)
                // Changed under the same lock so the stored angle matches the matrix.
                mapRotation += amount
            }

            invalidate()
            viewCallback?.onRotation(-mapRotation)

            return true
        }

        override fun onScrollBegin(x: Float, y: Float) {
            viewCallback?.onScrollBegin(x, y)
        }

        override fun onScroll(distX: Float, distY: Float): Boolean {
            synchronized(tileMatrix) {
                tileMatrix.postTranslate(distX, distY)
            }

            invalidate()
            return true
        }

        override fun animateToZoomLevel(toX: Float, toY: Float) {
            if (layer == null) {
                return
            }
            // A settle already running is left to finish.
            if (isZooming) {
                return
            }
            if (animateZoom) {
                tileMatrix.getValues(matrixValues)
                val log2Scale = log2(scaleFactor.toDouble()).toFloat()
                // The whole levels of the pinch, kept in range below: zoom 17 with a maximum of 18
                // and scale 8 gives 3 levels, clamped to a delta of 1.
                zoomDelta = GridMath.round(log2Scale.toDouble(), 0).toInt()
                targetZoom = zoomLevel + zoomDelta
                // keep the target zoom level within the range of the layer
                if (targetZoom < layer!!.minZoomLevel) {
                    targetZoom = layer!!.minZoomLevel
                    zoomDelta = targetZoom - zoomLevel
                } else if (targetZoom > layer!!.maxZoomLevel) {
                    targetZoom = layer!!.maxZoomLevel
                    zoomDelta = targetZoom - zoomLevel
                }

                val remainingScale = if (zoomDelta == 0) {
                    scaleFactor
                } else {
                    // The scale left over after the whole levels. Example: scaleFactor 2.5 with a
                    // delta of 1 gives 2.5 / 2 = 1.25, so targetScale is 0.8.
                    scaleFactor / 2.0.pow(zoomDelta).toFloat()
                }

                // Brings the map from its pinched scale to exactly 2^delta times the old one; in
                // the clamped example remainingScale is 8 / 2 = 4, so the map shrinks to a
                // quarter, back to 2x.
                val targetScale = 1.0f / remainingScale
                zoomAnimDstMatrix.reset()
                synchronized(zoomAnimDstMatrix) {
                    zoomAnimDstMatrix.set(tileMatrix)
                    // Scaling about the pinch focus keeps that point still during the animation.
                    zoomAnimDstMatrix.postScale(targetScale, targetScale, toX, toY)
                }

                val matrixInterpolation = MatrixInterpolation(tileMatrix, zoomAnimDstMatrix)
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.duration = 350L
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator) {
                    }

                    // The centre point is read while the matrix still shows the scaled map at the
                    // old level; after the reset, the base scale at the new level draws the same
                    // picture.
                    override fun onAnimationEnd(animation: Animator) {
                        isZooming = false
                        pixelToGeo(viewCenterX, centerY, tempGeoPoint)
                        synchronized(tileMatrix) {
                            val scale = baseScale * overZoomFactor
                            tileMatrix.setScale(scale, scale, viewCenterX, centerY)
                            tileMatrix.postRotate(mapRotation, viewCenterX, centerY)
                        }

                        setMapCenter(tempGeoPoint)
                        zoomLevel += zoomDelta
                        animatingRotation = false
                        animateZoom = isZoomingStatic
                        invalidate()
                        if (zoomDelta != 0 && viewCallback != null) {
                            viewCallback!!.onZoomChanged(zoomLevel)
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                animator.addUpdateListener { animation ->
                    val animatedValue = animation.animatedValue
                    // Fills matrixValues with the matrix at this fraction of the animation.
                    matrixInterpolation.interpolate(animatedValue as Float, matrixValues)
                    synchronized(tileMatrix) {
                        tileMatrix.setValues(matrixValues)
                    }

                    invalidate()
                }
                // Blocks a further settle until onAnimationEnd clears it.
                isZooming = true
                animator.start()
            } else {
                // Without animation the pinch scale is dropped: the point at the view centre stays
                // and the map returns to the current level's scale.
                pixelToGeo(viewCenterX, centerY, tempGeoPoint)
                synchronized(tileMatrix) {
                    val scale = baseScale * overZoomFactor
                    tileMatrix.setScale(scale, scale, viewCenterX, centerY)
                    tileMatrix.postRotate(mapRotation, viewCenterX, centerY)
                }

                setMapCenter(tempGeoPoint)
                invalidate()
            }
        }

        override fun onPanEnd(x: Float, y: Float) {
        }

        override fun onScaleBegin(): Boolean {
            // Starts a new product of scale steps for this pinch.
            scaleFactor = 1.0f
            animateZoom = true
            animatingRotation = true
            return true
        }

        override fun onScale(focusX: Float, focusY: Float, scale: Float, distX: Float, distY: Float): Boolean {
            scaleFactor *= scale
            synchronized(tileMatrix) {
                // The pan of this step is applied first, then the scale about the focus.
                tileMatrix.postTranslate(distX, distY)
                tileMatrix.postScale(scale, scale, focusX, focusY)
            }

            invalidate()
            return true
        }

        override fun onGestureEnd() {
        }
    }

    companion object {
        /** Gestures may rotate the map. */
        @JvmStatic
        var isDrawEnabledStatic = true

        /** The end of a pinch settles on a zoom level with an animation. */
        @JvmStatic
        var isZoomingStatic = true

        /**
         * Upper zoom limit when no base layer sets one.
         */
        const val MAX_ZOOM = 20
        /**
         * Latitude at which worldY reaches 0 or the full world size; points beyond are clamped to
         * it.
         */
        private const val MAX_LATITUDE = 85.05112878
        /**
         * Earth's equatorial circumference in metres, used by metersPerPixel.
         */
        private const val EARTH_CIRCUMFERENCE = 40075016.686
    }
}
