/*
 * Draws routes on a map canvas. Each route is drawn as a stroked line, or as a filled contour when
 * contour points were loaded, with dots along it, start and end icons, and a highlighted current
 * point joined by a dashed line to the device location. addRoute, setRoutes and loadRoutes each
 * replace the whole list of RouteEntry records. Each entry with points gets a PathDecorator that
 * builds its path, and onDecorated asks the last seen map view to redraw. The routes list doubles
 * as the lock. draw records the MapView it was given, so hit tests and redraw requests only work
 * after a first draw. saveState keeps route ids and the current point, and restoreState brings
 * them back through loadRoutes and setCurrentPoint.
 */
package com.miberen.mapapp

import geom.PixelPoint
import app.routes.RouteRepository
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import coords.ColorUtils
import app.coords.MarkerDrawer
import com.miberen.mapapp.layers.PathDecorator
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.PaintStyles
import res.Colors
import res.Dimens
import geo.AltitudePoint
import geo.Route
import kotlin.math.max

/**
 * Layer to draw/show a Route.
 */
class RouteLayer(
    ctx: Context,
    color: Int,
    strokeWidth: Float,
    trackIconStart: MapIconDrawer.MapIcon2 = MapIconDrawer.MapIcon2.TrackStart,
    trackIconEnd: MapIconDrawer.MapIcon2 = MapIconDrawer.MapIcon2.TrackEnd
) : MapLayer(), PathDecorator.Listener {

    /**
     * Application context, used by loadRoutes to reach the route repository; it does not tie the
     * layer to whatever context was passed in as ctx.
     */
    private val appContext = ctx.applicationContext
    /**
     * Shared by every entry: drawRouteFill and drawRouteStroke set its colour to the entry's own
     * before drawing, so after draw it holds the colour of the last entry drawn.
     */
    private val strokePaint = Paint()
    /**
     * Used for point dots, the indicator dots and the current-point circle; it holds palette
     * colour 0 with alpha 174, and setColorAt keeps it in step when slot 0 changes.
     */
    private val fillPaint = Paint()
    private val textPaint: Paint
    private val dashPaint = Paint()
    /**
     * Reused by setCurrentPoint to measure the label text.
     */
    private val textBounds = Rect()

    /**
     * One shown route. When points is null or empty it has no lineDrawer. When extraPoints is set,
     * which only loadRoutes does from contour points, it gets a fillDrawer and is drawn as a fill
     * instead of a stroke.
     */
    private class RouteEntry(
        var color: Int
    ) {
        var id: Long = 0L
        // Also searched by findPointLabel to number the current point.
        var points: ArrayList<AGeoPoint>? = null
        var pointCount: Int = 0
        var extraPoints: ArrayList<AGeoPoint>? = null
        var bounds: BBox84? = null
        var lineDrawer: PathDecorator? = null
        var fillDrawer: PathDecorator? = null
        // A hidden entry is skipped by draw but stays in the list, in getRouteIds and in saved
        // state.
        var isVisible: Boolean = true
    }

    /**
     * Besides holding the entries, this list is the monitor that every synchronized reader and
     * writer locks.
     */
    private val routes = ArrayList<RouteEntry>()
    /**
     * Scratch screen points overwritten by each geoToScreen or lineToPixels call, so no helper can
     * rely on their values after calling another.
     */
    private val tempPoint = PixelPoint()
    private val tempPoint2 = PixelPoint()
    private val linePath = Path()

    /**
     * Lower bound for the dot radius in updateWidths, and added to the label radius for the
     * current-point circle.
     */
    private val iconSize = ctx.resources.getDimension(DimenIds.route_point_radius)

    /**
     * Filled with the visible map area at the start of each draw; hitTest uses the box from the
     * most recent draw.
     */
    private val viewBox = BBox84()
    /**
     * Draws clipped stroke and fill paths and measures squared pixel distances between dots.
     */
    private val routeRenderer = MarkerDrawer()

    private var showStartMarker = true
    private var showEndMarker = true

    /**
     * Screen position of the last dot drawn, so the next dot can be skipped when it would overlap
     * it.
     */
    private val lastDrawnPoint = PixelPoint()

    private val startIcon: MapIconDrawer.MapIcon
    private val endIcon: MapIconDrawer.MapIcon

    /**
     * Palette read from resources with slot 0 replaced by the constructor colour; colorAt wraps
     * indices round it.
     */
    private val routeColors: IntArray

    private var pointRadius: Float = 0f
    private var hitRadiusSquared: Float = 0f
    private val dotPoints = ArrayList<PixelPoint>()
    private val touchEnabled = true
    /**
     * Stays -1 until an ACTION_DOWN lands on a route endpoint; the single entry made by addRoute
     * also has id -1.
     */
    private var selectedRouteId = -1L
    private val hitRect = RectF()
    private val touchPoint = PixelPoint()
    /**
     * Half the side, in pixels, of the square round an endpoint that counts as a touch on it.
     */
    private val hitMargin: Float

    /**
     * Set at the end of draw; while null, hitTest misses and onDecorated requests nothing.
     */
    private var mapView: MapView? = null
    private var followPoint = false

    /**
     * True from an ACTION_DOWN on an endpoint until the next ACTION_UP, which makes handleTouch
     * consume the moves in between.
     */
    private var dragging = false

    private var currentPoint: AGeoPoint? = null
    /**
     * Set together by setCurrentPoint; labelRadius and labelOffset are derived from the measured
     * label.
     */
    private var currentLabel: String? = null
    private var labelRadius: Int = 0
    private var labelOffset: Int = 0
    private var currentLocation: Location? = null

    companion object Factory {
        /**
         * Reads colour and stroke width from the default shared preferences through RouteStyle and
         * keeps the default start and end icons.
         */
        fun create(ctx: Context): RouteLayer {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val rs = RouteStyle.getInstance(ctx)
            val color = rs.getColor(prefs, "pref_route_style_color")
            val strokeWidth = RouteStyle.getStrokeWidth(ctx, prefs)
            return RouteLayer(ctx, color, strokeWidth)
        }
    }

    /**
     * Gives the 1-based position of the point in the first entry whose points contain it, matched
     * by equals, so the third point yields "3"; "?" when no entry has it.
     */
    private fun findPointLabel(point: AGeoPoint): String {
        synchronized(routes) {
            for (entry in routes) {
                val entryPoints = entry.points
                if (entryPoints != null) {
                    val idx = entryPoints.indexOf(point)
                    if (idx != -1) return (idx + 1).toString()
                }
            }
        }

        return "?"
    }

    /**
     * The first entry with a matching id wins; -1 is returned when none matches.
     */
    fun getRouteColor(routeId: Long): Int {
        synchronized(routes) {
            for (entry in routes) {
                if (entry.id == routeId) return entry.color
            }
        }
        return -1
    }

    /** Get the key to be used with save/restore state. */
    private fun routeKey(prefix: String) = stateKey(prefix, "routeId")
    /**
     * Both keys are derived from the same prefix, so saveState and restoreState must be given the
     * same key to find each other's values.
     */
    private fun pointKey(prefix: String) = stateKey(prefix, "cPoint")

    /**
     * Wraps round the palette: with 4 colours, index 5 gives colour 1.
     */
    private fun colorAt(index: Int): Int {
        return routeColors[index % routeColors.size]
    }

    /**
     * A point outside the last view box, or any point before the first draw, is a miss. Otherwise
     * a zero-size rect at its screen position grows by hitMargin on every side. With the point at
     * (100,200) and hitMargin 24, the rect spans x 76..124 and y 176..224, so a touch at (110,190)
     * hits.
     */
    private fun hitTest(point: AltitudePoint, touchX: Float, touchY: Float): Boolean {
        if (!viewBox.contains(point)) return false
        val mv = mapView ?: return false
        mv.geoToScreen(point, touchPoint)
        hitRect.set(touchPoint.x, touchPoint.y, touchPoint.x, touchPoint.y)
        hitRect.inset(-hitMargin, -hitMargin)
        return hitRect.contains(touchX, touchY)
    }

    /**
     * The dot radius never drops below the icon size. hitRadiusSquared is compared against squared
     * pixel distances. For example, iconSize 6 and strokeWidth 10 give pointRadius 9.5 and a
     * threshold of 361 (19 squared).
     */
    private fun updateWidths(strokeWidth: Float) {
        pointRadius = max(iconSize, strokeWidth * 0.95f)
        hitRadiusSquared = (pointRadius * 2f) * (pointRadius * 2f)
    }

    /**
     * The dashed line from the device location to the current point is drawn first, then the
     * filled circle and label on top of it. The line is drawn only when lineToPixels returns true
     * for the pair.
     */
    private fun drawCurrentLocation(canvas: Canvas, mapView: MapView) {
        if (currentPoint == null) return
        if (currentLocation != null) {
            val l = currentLocation!!
            if (mapView.lineToPixels(
                    l.latitude,
                    l.longitude,
                    currentPoint!!.latitude,
                    currentPoint!!.longitude,
                    tempPoint,
                    tempPoint2,
                    true
                )
            ) {
                linePath.reset()
                linePath.moveTo(tempPoint.x, tempPoint.y)
                linePath.lineTo(tempPoint2.x, tempPoint2.y)
                canvas.drawPath(linePath, dashPaint)
            }
        }
        if (currentPoint == null) return
        // The circle and label are drawn only if the current point is in view, while the dashed
        // line above depends only on lineToPixels.
        if (!viewBox.contains(currentPoint!!.latitude, currentPoint!!.longitude)) return

        val currentStyle = strokePaint.style
        strokePaint.style = Paint.Style.FILL
        mapView.geoToScreen(currentPoint!!, tempPoint)
        // The radius covers the label plus iconSize: with labelRadius 10 and iconSize 6 the circle
        // is 16 px.
        canvas.drawCircle(tempPoint.x, tempPoint.y, labelRadius + iconSize, fillPaint)
        if (currentLabel != null) {
            // The text is centred horizontally by the paint's CENTER alignment, and shifted down
            // by half its height to centre it vertically.
            canvas.drawText(currentLabel!!, tempPoint.x, tempPoint.y + labelOffset, textPaint)
        }
        strokePaint.style = currentStyle
    }

    private fun drawRouteIcon(
        canvas: Canvas,
        mapView: MapView,
        box: BBox84,
        point: AltitudePoint,
        icon: MapIconDrawer.MapIcon
    ) {
        if (box.contains(point)) {
            mapView.geoToScreen(point, tempPoint)
            icon.draw(canvas, tempPoint.x, tempPoint.y)
        }
    }

    private fun drawPointDots(
        canvas: Canvas,
        mapView: MapView,
        entry: RouteEntry,
        box: BBox84
    ) {
        // Path points are rebuilt for the current zoom and scale. A point gets a dot only if it
        // lies in the box and is farther than 2 * pointRadius in screen space from the previous
        // dot. With pointRadius 9.5 the threshold is 361: points 15 px apart (225) collapse into
        // one dot, while points 20 px apart (400) both get dots.
        val lineDrawer = entry.lineDrawer
        if (lineDrawer == null || !lineDrawer.isReady) return

        val drawerPoints =
            lineDrawer.buildPath(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        val pointCount = drawerPoints.size
        if (followPoint) dotPoints.clear()
        var first = true
        var index = 0
        for (pt in drawerPoints) {
            index++
            if (!box.contains(pt)) continue
            mapView.geoToScreen(pt, tempPoint)
            // The first visible point always gets a dot, because there is no earlier dot to
            // compare with.
            if (!first) {
                val dist = routeRenderer.distanceSquared(lastDrawnPoint, tempPoint)
                if (dist <= hitRadiusSquared) continue
            }
            val shouldAnimate = followPoint && index != pointCount
            if (shouldAnimate) {
                dotPoints.add(PixelPoint(tempPoint))
            } else {
                canvas.drawCircle(tempPoint.x, tempPoint.y, pointRadius, fillPaint)
            }
            lastDrawnPoint.set(tempPoint)
            first = false
        }

        if (followPoint) {
            val size = dotPoints.size - 1
            var i = 0
            while (i < size) {
                val from = dotPoints[i]
                i++
                val to = dotPoints[i]
                routeRenderer.addSegment(from, to)
            }
        }

        // Icons are drawn after the dots, so they sit on top. drawRouteIcon repeats the box check.
        if (showStartMarker) {
            val point = drawerPoints.first()
            if (box.contains(point)) {
                drawRouteIcon(canvas, mapView, box, point, startIcon)
            }
        }

        if (showEndMarker) {
            val point = drawerPoints.last()
            if (box.contains(point)) {
                drawRouteIcon(canvas, mapView, box, point, endIcon)
            }
        }
    }

    /**
     * Returns false when the entry has no ready fill drawer, and draw then strokes it instead;
     * true means the entry is drawn as a fill only.
     */
    private fun drawRouteFill(
        canvas: Canvas,
        mapView: MapView,
        entry: RouteEntry,
        box: BBox84
    ): Boolean {
        val fillDrawer = entry.fillDrawer
        if (fillDrawer == null || !fillDrawer.isReady) return false
        // The colour is set per entry because strokePaint is shared by all routes.
        strokePaint.color = entry.color
        val pts =
            fillDrawer.buildPath(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        routeRenderer.drawFill(canvas, mapView, box, pts, strokePaint, null)
        return true
    }

    private fun drawRouteStroke(
        canvas: Canvas,
        mapView: MapView,
        entry: RouteEntry,
        box: BBox84
    ) {
        val lineDrawer = entry.lineDrawer
        if (lineDrawer == null || !lineDrawer.isReady) return
        strokePaint.color = entry.color
        val pts =
            lineDrawer.buildPath(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        routeRenderer.drawPath(canvas, mapView, box, pts, strokePaint, null)
    }

    /**
     * Returns a copy taken under the lock, in display order; saveState stores it.
     */
    fun getRouteIds(): List<Long> {
        val result = ArrayList<Long>()
        synchronized(routes) {
            for (entry in routes) {
                result.add(entry.id)
            }
        }
        return result
    }

    fun isRouteVisible(routeId: Long): Boolean {
        synchronized(routes) {
            for (entry in routes) {
                if (entry.id == routeId) return entry.isVisible
            }
        }
        return false
    }

    /**
     * The empty check runs outside the lock. On ACTION_DOWN each ready entry's start point is
     * tested, then its end point. The first hit selects that entry and starts a drag, and dragging
     * is overwritten by each test, so it ends false when nothing is hit.
     */
    fun handleTouch(e: MotionEvent): Boolean {
        if (!touchEnabled || routes.isEmpty()) return false

        when (e.action) {
            MotionEvent.ACTION_DOWN -> synchronized(routes) {
                for (entry in routes) {
                    val line = entry.lineDrawer ?: continue
                    if (!line.isReady) continue

                    val startPoint = line.startPoint
                    var hit = false
                    if (startPoint != null) {
                        dragging = hitTest(startPoint, e.x, e.y)
                        hit = dragging
                    }
                    if (!hit) {
                        val endPoint = line.endPoint
                        if (endPoint != null) {
                            dragging = hitTest(endPoint, e.x, e.y)
                            hit = dragging
                        }
                    }
                    if (hit) {
                        selectedRouteId = entry.id
                        return true
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves and the final up are consumed only while a drag that began on an endpoint
                // is active.
                if (dragging) return true
            }

            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * Locks the layer itself as well as the list. Every entry whose id is in ids is removed,
     * duplicates included; null or empty does nothing.
     */
    @Synchronized
    fun removeRoutes(ids: List<Long>?) {
        if (ids == null || ids.isEmpty()) return
        val toRemove = ArrayList<RouteEntry>()
        synchronized(routes) {
            for (entry in routes) {
                if (ids.contains(entry.id)) toRemove.add(entry)
            }
            routes.removeAll(toRemove)
        }
    }

    fun setShowEndMarker(show: Boolean) {
        showEndMarker = show
    }

    fun setShowStartMarker(show: Boolean) {
        showStartMarker = show
    }

    /**
     * A null point clears the label; the old radius and offset stay but are unused because nothing
     * is drawn. For example, a label measuring 20×14 px gives offset 7 and radius max(10, 7) = 10.
     */
    fun setCurrentPoint(point: AGeoPoint?) {
        currentPoint = point
        currentLabel = if (point != null) findPointLabel(point) else null

        if (currentLabel != null) {
            textPaint.getTextBounds(currentLabel, 0, currentLabel!!.length, textBounds)
            labelOffset = textBounds.height() shr 1
            labelRadius = max(textBounds.width() shr 1, labelOffset)
        }
    }

    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
    }

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc
    }

    /**
     * Replaces all routes with one entry that has id -1 and colour slot 0. It stores the caller's
     * list itself rather than a copy, and returns its bounds, or null for an empty list, in which
     * case no line drawer is made.
     */
    fun addRoute(routePoints: ArrayList<AGeoPoint>): BBox84? {
        synchronized(routes) {
            routes.clear()
            val entry = RouteEntry(routeColors[0])
            entry.id = -1L
            entry.points = routePoints
            entry.pointCount = entry.points?.size ?: 0
            entry.extraPoints = null
            entry.bounds =
                if (entry.pointCount > 0) BBox84.fromPoints(entry.points!!) else null
            entry.lineDrawer =
                if (entry.pointCount > 0) PathDecorator().also { it.attach(entry.points!!, this) } else null
            entry.fillDrawer = null
            routes.add(entry)
            return entry.bounds
        }
    }

    /**
     * Out-of-range indices are ignored. Slot 0 also recolours the first entry and both paints;
     * other slots only affect later colorAt calls.
     */
    fun setColorAt(index: Int, color: Int) {
        if (index < 0 || index >= routeColors.size) return
        routeColors[index] = color
        if (index == 0) {
            if (routes.isNotEmpty()) routes[0].color = color
            strokePaint.color = color
            fillPaint.color = ColorUtils.withAlpha(color, 174)
        }
    }

    fun setRouteVisible(routeId: Long, visible: Boolean) {
        synchronized(routes) {
            for (entry in routes) {
                if (entry.id == routeId) {
                    entry.isVisible = visible
                }
            }
        }
    }

    /**
     * Called when a decorator has finished building; the redraw then finds it ready and draws it.
     */
    override fun onDecorated(pdg: PathDecorator) {
        mapView?.invalidateMap()
    }

    /**
     * Shows [routes] (a calculated route and its alternatives) instead of the routes shown; the
     * first one is selected.
     */
    fun setRoutes(routes: List<Route>) {
        // Locks the field explicitly because the parameter shadows its name.
        synchronized(this.routes) {
            this.routes.clear()
            for (route in routes) {
                val entry = RouteEntry(colorAt(0))
                entry.id = route.info.id
                // The entry keeps a copy for findPointLabel, while the decorator is attached to
                // route.points itself.
                entry.points = ArrayList(route.points)
                entry.pointCount = route.points.size
                entry.bounds = if (entry.pointCount > 0) BBox84.fromPoints(route.points) else null
                entry.lineDrawer = if (entry.pointCount > 0) PathDecorator().also { it.attach(route.points, this) } else null
                this.routes.add(entry)
            }
        }
        // Runs after the lock is released; setSelectedIndex takes it again on its own.
        setSelectedIndex(0)
    }

    /** Draws the route at [index] of those set by [setRoutes] in the first colour, the others in the second. */
    fun setSelectedIndex(index: Int) {
        synchronized(routes) {
            routes.forEachIndexed { i, entry -> entry.color = colorAt(if (i == index) 0 else 1) }
        }
    }

    /**
     * Load one or more routes.
     */
    fun loadRoutes(ls: LongArray?): BBox84? {
        // Null or empty input returns null and leaves the routes already shown in place.
        if (ls == null || ls.isEmpty()) return null

        var overallBounds: BBox84? = null
        synchronized(routes) {
            routes.clear()
            val rr = RouteRepository.getInstance(appContext)
            ls.forEachIndexed { idx, id ->
                val entry = RouteEntry(colorAt(idx))
                entry.id = id
                entry.points = rr.getRoutePoints(id)
                entry.pointCount = entry.points?.size ?: 0
                entry.extraPoints = rr.getContourPoints(id)
                entry.bounds = entry.points?.let { BBox84.fromPoints(it) }

                // A line drawer is made only when the repository returned a non-empty point list.
                entry.lineDrawer =
                    if (entry.points != null && entry.pointCount > 0) PathDecorator().also {
                        it.attach(
                            entry.points!!,
                            this
                        )
                    } else null
                // Any non-null contour list gives a fill drawer, which makes draw fill this entry
                // instead of stroking it.
                entry.fillDrawer = entry.extraPoints?.let { PathDecorator().also { drawer -> drawer.attach(it, this) } }

                routes.add(entry)

                // The first entry's bounds seed the result. After that, union is called on the
                // running box and that same box is kept as the result.
                overallBounds = if (overallBounds == null) {
                    entry.bounds
                } else {
                    overallBounds!!.union(entry.bounds)
                    overallBounds
                }
            }
        }
        return overallBounds
    }

    /**
     * Read without taking the lock.
     */
    fun getRouteCount(): Int {
        return routes.size
    }

    fun getSelectedRouteId(): Long {
        return selectedRouteId
    }

    /**
     * Does nothing while no routes are set. Each visible entry is drawn as a fill or a stroke,
     * then its dots and icons, and the current location is drawn last so it sits above every
     * route. The map view is stored only after drawing.
     */
    override fun draw(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: MapLayer.DrawTarget,
        matrix: Matrix?
    ) {
        if (routes.isEmpty()) return

        mapView.fillBoundingBox(viewBox)
        synchronized(routes) {
            for (entry in routes) {
                if (!entry.isVisible) continue
                if (!drawRouteFill(canvas, mapView, entry, viewBox)) {
                    drawRouteStroke(canvas, mapView, entry, viewBox)
                }
                drawPointDots(canvas, mapView, entry, viewBox)
            }
        }
        drawCurrentLocation(canvas, mapView)

        this.mapView = mapView
    }

    /**
     * Draws a small route symbol: three segments from the bottom-left corner through two inner
     * corners to the top-right corner, with dots at the inner corners. On a 100×100 canvas,
     * padding is 6.25 and edgeHalf is 25, giving (6.25,93.75) → (25,25) → (75,75) → (93.75,6.25).
     */
    override fun drawIndicator(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height

        val hw = w / 2f
        val hh = h / 2f

        val padding = hw.coerceAtMost(hh) / 8
        val edgeHalf = w.coerceAtMost(h) / 4f

        val origColor = strokePaint.color
        // The paint's colour is swapped to palette slot 0 and then restored, so the next draw is
        // unaffected.
        strokePaint.color = routeColors[0]
        canvas.drawLine(padding, h - padding, hw - edgeHalf, hh - edgeHalf, strokePaint)
        canvas.drawLine(hw - edgeHalf, hh - edgeHalf, hw + edgeHalf, hh + edgeHalf, strokePaint)
        canvas.drawLine(hw + edgeHalf, hh + edgeHalf, w - padding, padding, strokePaint)
        canvas.drawCircle(hw - edgeHalf, hh - edgeHalf, pointRadius, fillPaint)
        canvas.drawCircle(hw + edgeHalf, hh + edgeHalf, pointRadius, fillPaint)
        strokePaint.color = origColor
    }

    /**
     * A key is written only when there is something to store, which is why restoreState checks
     * containsKey before reading.
     */
    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)

        val ids = getRouteIds()
        if (ids.isNotEmpty()) {
            outState.putLongArray(routeKey(key), ids.toLongArray())
        }

        val point = currentPoint
        if (point != null) {
            outState.putParcelable(pointKey(key), point)
        }
    }

    /**
     * Only ids are saved, so restored routes are reloaded from the repository and coloured by
     * their position in the palette.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val ridKey = routeKey(key)
        if (savedInstanceState.containsKey(ridKey)) {
            val ids = savedInstanceState.getLongArray(ridKey)
            if (ids != null && ids.isNotEmpty()) {
                loadRoutes(ids)
            }
        }

        val cpKey = pointKey(key)
        if (savedInstanceState.containsKey(cpKey)) {
            val point = savedInstanceState.getParcelable<AGeoPoint>(cpKey)
            if (point != null) {
                setCurrentPoint(point)
            }
        }
    }

    /**
     * Runs after all the property initializers above it, so iconSize is already set when
     * updateWidths reads it.
     */
    init {
        textPaint = Paint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(Dimens.label_text_size)
            this.color = ContextCompat.getColor(ctx, Colors.label_text)
            textAlign = Paint.Align.CENTER
        }

        val iconDrawer = MapIconDrawer(ctx)
        // The !! throws during construction if the drawer has no icon for the requested kind.
        startIcon = iconDrawer.getIcon(trackIconStart)!!
        endIcon = iconDrawer.getIcon(trackIconEnd)!!

        var resources = ctx.resources
        routeColors = resources.getIntArray(ArrayIds.routeColors)
        // Slot 0 takes the constructor colour, which is the one the first or selected route is
        // drawn in.
        routeColors[0] = color

        strokePaint.apply {
            isAntiAlias = true
            this.color = routeColors[0]
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // The stroke gets a shadow sized from dimension resources.
            setShadowLayer(
                resources.getDimension(DimenIds.shadow_radius),
                resources.getDimension(DimenIds.shadow_dx),
                resources.getDimension(DimenIds.shadow_dy),
                ContextCompat.getColor(ctx, Colors.shadow)
            )
        }
        fillPaint.apply {
            // Alpha 174 out of 255 makes dots and the current-point circle partly see-through.
            this.color = ColorUtils.withAlpha(routeColors[0], 174)
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        dashPaint.apply {
            this.color = ContextCompat.getColor(ctx, ColorIds.location_line)
            isAntiAlias = true
            pathEffect = PaintStyles.dashPathEffect(resources.getDimension(DimenIds.dash_interval))
        }

        updateWidths(strokeWidth)
        zIndex = 202

        // hitMargin is a val, so it must be assigned here before hitTest can use it.
        hitMargin = ctx.resources.getDimension(Dimens.tolerance_ctrl_points)
    }
}
