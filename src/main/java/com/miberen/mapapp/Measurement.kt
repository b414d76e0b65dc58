package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.coords.DistanceFormatter
import app.coords.Geodesy
import app.coords.MarkerDrawer
import app.coords.UndoCommand
import app.coords.UndoStack
import app.coords.UnitFormatter
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import entity.StoredMeasurement
import geom.PixelPoint
import marker.PointMarker
import res.CommonDimenIds
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The measuring overlay (OverlayManager id 26): a path or an area through points set on the map,
 * with its geodesic length (the perimeter of an area) and its area on the WGS84 ellipsoid. Points
 * are added, selected, dragged and nudged; every change goes into [history], so it can be undone.
 */
class Measurement(ctx: Context, view: ImageView?) : TouchableMapLayer(ctx, view) {

    /** The measured values: length (perimeter) in metres, area in square metres. */
    class Values {
        var length = 0.0
        var area = 0.0
    }

    var type = StoredMeasurement.Type.PATH
        private set

    val points: MutableList<AGeoPoint> = ArrayList()

    /** The selected point (moved by the cursors), or null. */
    var selected: AGeoPoint? = null
        private set

    val history = UndoStack(ctx.getString(ResourceIdsF.undo), ctx.getString(ResourceIdsF.redo))

    /**
     * While false, points and type are set without undo steps and without redrawing (to load a
     * stored measurement at once).
     */
    var updatesEnabled = true

    private var listener: MapViewProvider? = null
    private var mapView: MapView? = null

    private val geodesic = Geodesy.GeodesicCalc()
    private val drawer = MarkerDrawer()
    private val marker = PointMarker(ctx)
    private val touchSlop = ctx.resources.getDimension(DimenIds.TOUCH_SLOP)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, ColorIds.route)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(CommonDimenIds.THICK_STROKE_WIDTH)
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, ColorIds.route) and 0x00ffffff or 0x44000000
    }
    private val shadowPaint = Paint(linePaint).apply {
        color = Color.parseColor("#88000000")
        strokeWidth = linePaint.strokeWidth + 2
    }
    private val bbox = BBox84()
    private val screenPoint = PixelPoint()

    /** The index of the dragged point, or -1; where it is dragged to, on the screen. */
    private var dragIndex = -1
    private val dragPosition = PixelPoint()

    fun attachListener(provider: MapViewProvider) {
        listener = provider
        mapView = provider.mapView
    }

    /** Starts a new, empty measurement of [type]. */
    fun startMeasurement(view: MapView, type: StoredMeasurement.Type) {
        this.type = type
        points.clear()
        history.clear()
        selected = null
        view.invalidateMap()
    }

    /** Makes the measurement a path or an area, keeping its points. */
    fun changeType(type: StoredMeasurement.Type) {
        if (type == this.type) return
        if (updatesEnabled) history.execute(ChangeType(type)) else this.type = type
    }

    /** Adds [gp] as the last point. */
    fun appendPoint(view: MapView, gp: AGeoPoint) {
        mapView = view
        if (updatesEnabled) history.execute(AddPoint(gp)) else points.add(gp)
    }

    fun undo(): Boolean = history.undo()

    fun redo(): Boolean = history.redo()

    fun canUndo(): Boolean = history.canUndo()

    fun canRedo(): Boolean = history.canRedo()

    /** A tap at ([x], [y]): selects the point there, or deselects it when it was selected. */
    fun hitTest(x: Float, y: Float, mapView: MapView): Boolean {
        val idx = findPoint(x, y, mapView)
        if (idx == -1) return false
        selected = if (selected === points[idx]) null else points[idx]
        mapView.invalidateMap()
        return true
    }

    /** A press at the event's position: selects the point there, else adds a point there. */
    fun onTouch(e: MotionEvent, mapView: MapView): Boolean {
        val idx = findPoint(e.x, e.y, mapView)
        if (idx != -1) {
            selected = points[idx]
            mapView.invalidateMap()
        } else {
            appendPoint(mapView, mapView.pixelToGeo(e.x, e.y, AGeoPoint()))
        }
        return true
    }

    /**
     * The touches on the map while measuring: a point pressed is dragged with the finger and
     * dropped where it is lifted. False for touches that do not move a point.
     */
    fun onTouchUp(e: MotionEvent, view: ScreenTileMapView2): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragIndex = findPoint(e.x, e.y, view)
                if (dragIndex == -1) return false
                selected = points[dragIndex]
                dragPosition.set(e.x, e.y)
                setDragging(true)
                updateDragPosition(view, e.x.toInt(), e.y.toInt())
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragIndex == -1) return false
                dragPosition.set(e.x, e.y)
                updateDragPosition(view, e.x.toInt(), e.y.toInt())
                view.invalidateMap()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragIndex == -1) return false
                val idx = dragIndex
                dragIndex = -1
                setDragging(false)
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    history.execute(MovePoint(idx, view.pixelToGeo(e.x, e.y, AGeoPoint())))
                }
                view.invalidateMap()
                return true
            }
        }
        return false
    }

    /** Moves the selected point by ([dx], [dy]) screen pixels. */
    fun scroll(mapView: MapView, dx: Float, dy: Float) {
        val sel = selected ?: return
        val idx = points.indexOf(sel)
        if (idx == -1) return
        mapView.geoToScreen(sel, screenPoint)
        history.execute(MovePoint(idx, mapView.pixelToGeo(screenPoint.x + dx, screenPoint.y + dy, AGeoPoint())))
    }

    /**
     * The geodesic length of the path (for an area, the perimeter, with the closing side) and the
     * area enclosed, both on the WGS84 ellipsoid.
     */
    fun computeValues(values: Values) {
        var length = 0.0
        for (i in 1 until points.size) length += geodesic.inverse(points[i - 1], points[i]).distance
        if (type == StoredMeasurement.Type.AREA && points.size > 2) {
            length += geodesic.inverse(points.last(), points.first()).distance
            values.area = ellipsoidArea(points)
        } else {
            values.area = 0.0
        }
        values.length = length
    }

    /** The measured values as text: the length, or the area and the perimeter. */
    fun describe(ctx: Context): String {
        val v = Values().also { computeValues(it) }
        val length = UnitFormatter.formatDistance(v.length, null, DistanceFormatter()).format(ctx)
        return when (type) {
            StoredMeasurement.Type.PATH -> length
            StoredMeasurement.Type.AREA ->
                UnitFormatter.formatArea(v.area, null, DistanceFormatter()).format(ctx) + " / " +
                    ctx.getString(StringIds.perimeterLabel) + ": " + length
        }
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        if (points.isEmpty()) return
        mapView.fillBoundingBox(bbox)
        val shown = if (dragIndex == -1) points else points.toMutableList().also {
            it[dragIndex] = mapView.pixelToGeo(dragPosition.x, dragPosition.y, AGeoPoint())
        }
        if (type == StoredMeasurement.Type.AREA && shown.size > 2) {
            drawer.drawFill(c, mapView, bbox, shown, fillPaint, null)
            drawer.drawPath(c, mapView, bbox, shown + shown.first(), linePaint, shadowPaint)
        } else {
            drawer.drawPath(c, mapView, bbox, shown, linePaint, shadowPaint)
        }
        for ((i, p) in shown.withIndex()) {
            drawPoint(mapView, p, matrix, screenPoint)
            marker.draw(c, screenPoint.x, screenPoint.y, i == dragIndex || points[i] === selected)
        }
    }

    /** The index of the point within the touch distance of ([x], [y]), the nearest; -1 if none. */
    private fun findPoint(x: Float, y: Float, mapView: MapView): Int {
        var best = -1
        var bestDist = touchSlop * touchSlop
        for ((i, p) in points.withIndex()) {
            mapView.geoToScreen(p, screenPoint)
            val d = (screenPoint.x - x) * (screenPoint.x - x) + (screenPoint.y - y) * (screenPoint.y - y)
            if (d <= bestDist) {
                best = i
                bestDist = d
            }
        }
        return best
    }

    private fun redraw() {
        mapView?.invalidateMap()
    }

    private inner class AddPoint(private val point: AGeoPoint) : UndoCommand() {
        private var previousSelection: AGeoPoint? = null

        override fun execute() {
            previousSelection = selected
            points.add(point)
            selected = point
            redraw()
        }

        override fun undo() {
            points.remove(point)
            selected = previousSelection
            redraw()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.addPoint)
    }

    private inner class MovePoint(private val index: Int, private val to: AGeoPoint) : UndoCommand() {
        private var from: AGeoPoint? = null

        override fun execute() {
            from = points[index]
            points[index] = to
            selected = to
            redraw()
        }

        override fun undo() {
            val old = from ?: return
            points[index] = old
            selected = old
            redraw()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.movePoint)
    }

    private inner class ChangeType(private val to: StoredMeasurement.Type) : UndoCommand() {
        private val from = type

        override fun execute() {
            type = to
            redraw()
        }

        override fun undo() {
            type = from
            listener?.setType(from)
            redraw()
        }

        override fun redo() {
            execute()
            listener?.setType(to)
        }
    }

    companion object {
        private const val A = 6378137.0
        private const val F = 1 / 298.257223563
        private val E2 = F * (2 - F)
        private val E = sqrt(E2)

        /** q of the authalic latitude, for the latitude [phi] (radians). */
        private fun q(phi: Double): Double {
            val s = sin(phi)
            return (1 - E2) * (s / (1 - E2 * s * s) - ln((1 - E * s) / (1 + E * s)) / (2 * E))
        }

        private val QP = q(Math.PI / 2)

        /** Radius of the sphere with the ellipsoid's surface area. */
        private val RQ = A * sqrt(QP / 2)

        /**
         * The area of the polygon through [points] on the WGS84 ellipsoid, in square metres: the
         * points go to the authalic sphere (which keeps areas), where the polygon's area is the sum
         * of the signed areas of the triangles its sides make with the pole.
         */
        fun ellipsoidArea(points: List<AGeoPoint>): Double {
            if (points.size < 3) return 0.0
            var total = 0.0
            val prev = points.last()
            var prevTan = tanHalfColatitude(prev.latitude)
            var prevLon = Math.toRadians(prev.longitude)
            for (p in points) {
                val t = tanHalfColatitude(p.latitude)
                val lon = Math.toRadians(p.longitude)
                val dLon = lon - prevLon
                val tt = t * prevTan
                total += 2 * atan2(tt * sin(dLon), 1 + tt * cos(dLon))
                prevTan = t
                prevLon = lon
            }
            return abs(total) * RQ * RQ
        }

        private fun tanHalfColatitude(lat: Double): Double {
            val beta = asin((q(Math.toRadians(lat)) / QP).coerceIn(-1.0, 1.0))
            return tan((Math.PI / 2 - beta) / 2)
        }
    }
}
