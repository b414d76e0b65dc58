package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import app.coords.CoordFormat
import app.coords.GeoCalculator
import app.coords.MarkerDrawer
import com.miberen.mapapp.layers.PathDecorator
import app.coords.UndoCommand
import app.coords.UndoStack

import marker.HitResult
import marker.PointMarker

import geo.AltitudePoint
import geom.PixelPoint

import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.LabelDrawing
import com.miberen.mapapp.ui.TextLabel

import com.miberen.mapapp.ColorIds
import res.CommonDimenIds

import labeling.LabelPlacer

import kotlin.math.min

/**
 * Edit route.
 *
 * @param ctx  context
 * @param color  color as ARGB for the route
 * @param strokeWidth stroke width
 * @param view image view handed to the base layer.
 * @param editable if set to 'true' the route can be edited.
 */
class RouteEditLayer(
    ctx: Context, color: Int, strokeWidth: Float,
    view: ImageView?, private val editable: Boolean
) : TouchableMapLayer(ctx, view), PathDecorator.Listener {

    private val linePaint: Paint
    private val shadowPaint: Paint
    private val markerDrawer: PointMarker
    private val unselectedTextPaint: Paint
    private val selectedTextPaint: Paint
    private val labelPaint: TextPaint
    private val routeOverlay: MarkerDrawer

    var routeLength = 0.0
        private set
    private var selectedPoint: AGeoPoint? = null
    private val baseLabelColor = Color.parseColor("#88505BDA")

    private val colorA: Int
    private val colorB: Int

    private val labelMaxWidth: Float
    private val thickStrokeWidth: Float
    private val markerRadius: Float
    private val touchSlop: Int

    private val undoManager: UndoStack

    private var listener: MapViewProvider? = null

    val points = ArrayList<AGeoPoint>()
    private var routeId: Long = -1L

    private val routeCalculator = CoordFormat

    private val lastScreenPoint = PixelPoint()
    private val tmpScreenPoint = PixelPoint()
    private val tmpScreenPoint2 = PixelPoint()
    private val tmpScreenPoint3 = PixelPoint()
    private val lineStart = PixelPoint()
    private val lineEnd = PixelPoint()
    private val tmpGeoPoint = AGeoPoint()
    private val labelOffset = PixelPoint()
    private val visibleBox = BBox84()

    private var selectedIndex = -1
    private var mapView: MapView? = null
    private val labelPlacer = LabelPlacer()
    private val routeProvider = PathDecorator()
    private var pendingList: List<AGeoPoint>? = null
    private var hasPendingList: Boolean = false
    private var needsLineRedraw = true
    private val distanceHelper = GeoCalculator()
    private val pointComparator = DistanceComparator()

    private var dragStartX = 0
    private var dragStartY = 0
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private val labelViews = HashMap<Int, TextLabel>()

    init {
        linePaint = Paint()
        linePaint.color = color
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = strokeWidth
        linePaint.strokeCap = Paint.Cap.ROUND

        shadowPaint = Paint(linePaint)
        shadowPaint.color = Color.parseColor("#88000000")
        shadowPaint.strokeWidth = strokeWidth + 2

        markerDrawer = PointMarker(ctx)

        unselectedTextPaint = Paint()
        unselectedTextPaint.isAntiAlias = true
        unselectedTextPaint.style = Paint.Style.STROKE
        unselectedTextPaint.strokeWidth = ctx.resources.getDimension(CommonDimenIds.THIN_STROKE_WIDTH)
        unselectedTextPaint.color = ContextCompat.getColor(ctx, ColorIds.COLOR_ROUTE_TEXT)

        selectedTextPaint = Paint(unselectedTextPaint)
        selectedTextPaint.strokeWidth = ctx.resources.getDimension(CommonDimenIds.THICK_STROKE_WIDTH)
        selectedTextPaint.color = Color.WHITE

        labelPaint = TextPaint()
        labelPaint.textSize = ctx.resources.getDimension(CommonDimenIds.MEDIUM_SIZE)
        labelPaint.isAntiAlias = true

        routeOverlay = MarkerDrawer()

        val appContext = ctx.applicationContext
        initWithContext(appContext)

        val res = ctx.resources

        colorA = ContextCompat.getColor(ctx, ColorIds.COLOR_A)
        colorB = ContextCompat.getColor(ctx, ColorIds.COLOR_B)

        labelMaxWidth = res.getDimension(DimenIds.LABEL_MAX_WIDTH)
        thickStrokeWidth = res.getDimension(CommonDimenIds.THICK_STROKE_WIDTH)
        markerRadius = res.getDimension(CommonDimenIds.MEDIUM_SIZE)
        touchSlop = res.getDimensionPixelSize(DimenIds.TOUCH_SLOP)

        undoManager = UndoStack(
            ctx.getString(ResourceIdsF.undo),
            ctx.getString(ResourceIdsF.redo)
        )

        setLayerId(901)
    }

    /**
     * Stops drawing the straight route lines and refreshes the map.
     *
     * @param provider The [PathDecorator] notifying about the route changes.
     */
    override fun onDecorated(provider: PathDecorator) {
        // Once the provider's path is drawn, the straight segments between points are hidden.
        needsLineRedraw = false
        mapView?.invalidateMap()
    }

    /**
     * Set the list of points handed to the [PathDecorator]; null resets it.
     *
     * @param list The list of pending points.
     */
    fun setPendingList(list: List<AGeoPoint>?) {
        if (list != null) {
            // This layer becomes the provider's listener, so onPendingChanged is called when the
            // route is ready.
            routeProvider.attach(list, this)
            pendingList = list
            hasPendingList = true
        } else {
            pendingList = null
            hasPendingList = false
            // Without a pending list the straight lines are the only route drawing, so they are
            // enabled again.
            needsLineRedraw = true
        }
    }

    /**
     * Draw the markers for the route points.
     *
     * @param canvas the canvas to draw on.
     * @param mapView the MapView to use for coordinate conversion.
     * @param matrix The matrix of the [Canvas].
     */
    private fun drawMarkers(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val numPoints = points.size
        if (numPoints < 1) return

        var lastDrawnPoint: PixelPoint? = null
        for (idx in 0 until numPoints) {
            val point = points[idx]
            drawPoint(mapView, point, matrix, tmpScreenPoint)
            val label = getLabelView(point, idx)

            // The dragged point is drawn at its offset position and gets no label while the drag
            // is in progress.
            if (idx == selectedIndex) {
                markerDrawer.draw(
                    canvas,
                    tmpScreenPoint.x + dragOffsetX,
                    tmpScreenPoint.y + dragOffsetY, true
                )
            } else {
                val isSelected = selectedPoint != null && selectedPoint == point
                label.textPaint = if (isSelected) selectedTextPaint else unselectedTextPaint
                label.textPaint.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                markerDrawer.draw(canvas, tmpScreenPoint.x, tmpScreenPoint.y, isSelected)

                val hasNext = numPoints > 1 && idx < numPoints - 1
                if (hasNext) {
                    mapView.geoToScreen(points[idx + 1], tmpScreenPoint3)
                    lineEnd.set(tmpScreenPoint3.x, tmpScreenPoint3.y)
                }

                if (hasNext) {
                    layoutLabel(
                        labelPlacer.place(
                            tmpScreenPoint, lastDrawnPoint?.let { lineStart.set(it.x, it.y) }, lineEnd
                        ), label, labelOffset
                    )
                } else {
                    layoutLabel(
                        labelPlacer.place(
                            tmpScreenPoint,
                            if (lastDrawnPoint != null) lineStart.set(
                                lastDrawnPoint.x,
                                lastDrawnPoint.y
                            ) else null, null
                        ), label, labelOffset
                    )
                }

                drawLabel(canvas, label)
            }

            if (lastDrawnPoint == null) lastDrawnPoint = PixelPoint()
            // Stores the position without the drag offset; the next point uses it as its previous
            // neighbour when placing its label.
            lastDrawnPoint.set(tmpScreenPoint)
        }
    }

    /**
     * Draw the line of the route on the canvas.
     *
     * @param canvas The canvas to draw on.
     * @param mapView The Map view for the coordinate calculation.
     * @param box Visible part of the map.
     * @param matrix The matrix of the [Canvas].
     */
    private fun drawRouteLines(canvas: Canvas, mapView: MapView, box: BBox84, matrix: Matrix?) {
        if (points.size < 2) return

        var lastPoint = points[0]
        drawPoint(mapView, lastPoint, matrix, lastScreenPoint)
        if (selectedIndex == 0) {
            lastScreenPoint.x += dragOffsetX
            lastScreenPoint.y += dragOffsetY
        }

        var lastPointVisible = true

        // The first pass pairs point 0 with itself, so its segment has zero length.
        for ((idx, point) in points.withIndex()) {
            if (routeCalculator.lineIntersects(lastPoint, point, box)) {
                // After a skipped segment, lastScreenPoint still holds an older position, so the
                // segment start is projected again.
                if (!lastPointVisible) {
                    drawPoint(mapView, lastPoint, matrix, lastScreenPoint)
                }

                drawPoint(mapView, point, matrix, tmpScreenPoint2)
                if (idx == selectedIndex) {
                    tmpScreenPoint2.x += dragOffsetX
                    tmpScreenPoint2.y += dragOffsetY
                }

                // The shadow goes first so the line paints over it; the shadow is 2 px wider,
                // leaving 1 px showing on each side.
                canvas.drawLine(
                    lastScreenPoint.x, lastScreenPoint.y,
                    tmpScreenPoint2.x, tmpScreenPoint2.y, shadowPaint
                )
                canvas.drawLine(
                    lastScreenPoint.x, lastScreenPoint.y,
                    tmpScreenPoint2.x, tmpScreenPoint2.y, linePaint
                )
                lastScreenPoint.x = tmpScreenPoint2.x
                lastScreenPoint.y = tmpScreenPoint2.y
                lastPointVisible = true
            } else {
                lastPointVisible = false
            }
            lastPoint = point
        }
    }

    /**
     * Redo the last undone route change.
     */
    fun redo(): Boolean = undoManager.redo()

    /**
     * Executes the given UndoCommand.
     *
     * @param command The [UndoCommand] to execute
     */
    private fun runCommand(command: UndoCommand) {
        undoManager.execute(command)
    }

    /**
     * Reverse the route.
     *
     * @param mapView The [MapView] for reversing and refreshing the [MapView].
     */
    fun reverseRoute(mapView: MapView) {
        runCommand(ReverseRouteAction(mapView))
    }

    /**
     * Commands of type [RouteAction] are used to modify the route with the help of the
     * [UndoStack] and are able to refresh the connected [MapView].
     */
    inner abstract class RouteAction(mapView: MapView) : UndoCommand() {

        private val tmpScreenPoint = PixelPoint()
        private val bounds: RectF

        init {
            // Points within 64 px of the top or bottom edge count as off screen; the size is read
            // once when the action is created.
            val consideredInsets = 64
            val mv = mapView as View
            bounds = RectF(
                0F,
                consideredInsets.toFloat(),
                mv.width.toFloat(),
                (mv.height - consideredInsets).toFloat()
            )
        }

        /**
         * Centers the map on the given point if it is outside the visible bounds.
         */
        fun centerOnPoint(gPoint: AGeoPoint) {
            val mapView = getMapView()
            mapView.geoToScreen(gPoint, tmpScreenPoint)
            // The map is re-centred only when the point lies outside those bounds, so points
            // already visible do not make the map jump.
            if (!bounds.contains(tmpScreenPoint.x, tmpScreenPoint.y))
                mapView.setMapCenter(gPoint)
        }

        protected fun getMapView(): MapView {
            // Every action refreshes through this, so setListener must have been called before any
            // command runs.
            val provider = listener ?: throw IllegalStateException("No callback set!!")
            return provider.mapView
        }

        protected fun refreshMap() {
            getMapView().invalidateMap()
        }
    }

    /**
     * A [RouteAction] used when adding a point to the route.
     */
    private inner class AddPointAction(
        mapView: MapView, private val addedPoint: AGeoPoint,
        private val afterPoint: AltitudePoint?
    ) : RouteAction(mapView) {

        override fun execute() {
            val pos = afterPoint?.let { points.indexOf(it) } ?: -1
            if (pos != -1) {
                points.add(pos + 1, addedPoint)
            } else {
                points.add(addedPoint)
            }

            // The point may go in mid-route, so the whole length is taken again.
            updateLength()
            selectedPoint = addedPoint
            refreshMap()
        }

        override fun undo() {
            // Size is read before removal, so after removal index size - 2 is the last remaining
            // point.
            val size = points.size
            points.remove(addedPoint)
            if (size > 1) {
                updateLength()
                // ensure target is visible
                centerOnPoint(points[size - 2])
            } else {
                // Removing the only point leaves an empty route, so the length goes back to zero.
                routeLength = 0.0
            }
            refreshMap()
        }

        override fun redo() {
            // Back in at the place execute chose: after the point it followed, else at the end.
            val pos = afterPoint?.let { points.indexOf(it) } ?: -1
            if (pos != -1) points.add(pos + 1, addedPoint) else points.add(addedPoint)
            updateLength()
            centerOnPoint(addedPoint)
            refreshMap()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.addPoint)
    }

    /**
     * A [RouteAction] used when clearing a route.
     */
    private inner class ClearRouteAction(mapView: MapView) : RouteAction(mapView) {

        private val savedPoints = ArrayList<AGeoPoint>()

        override fun execute() {
            // The points are copied before clearing so undo can restore them.
            savedPoints.clear()
            savedPoints.addAll(points)
            points.clear()
            updateLength()
            // Dropping the pending list also turns the straight route lines back on.
            setPendingList(null)
            refreshMap()
        }

        override fun undo() {
            synchronized(points) {
                points.clear()
                points.addAll(savedPoints)
            }
            updateLength()
            refreshMap()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.clearRoute)
    }

    /**
     * A [RouteAction] used when deleting points from a route.
     */
    private inner class DeletePointAction(
        mapView: MapView, private val pointToDelete: AGeoPoint
    ) : RouteAction(mapView) {

        private var deletedIndex = -1

        override fun execute() {
            // The index is kept so undo puts the point back in the same position; -1 makes both
            // execute and undo do nothing.
            deletedIndex = points.indexOf(pointToDelete)
            if (deletedIndex != -1) {
                points.remove(pointToDelete)
                // The length is recomputed over the whole route, not adjusted by the removed
                // segments.
                updateLength()
                refreshMap()
            }
        }

        override fun undo() {
            if (deletedIndex != -1) {
                points.add(deletedIndex, pointToDelete)
                updateLength()
                refreshMap()
            }
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.deletePoint)
    }

    /**
     * A [RouteAction] used to remove and re-insert a point to/from a route.
     *
     * @param index the index of the point being moved.
     * @param endPoint the point in its new location.
     */
    private inner class MovePointAction(
        mapView: MapView, private val index: Int, private val endPoint: AGeoPoint
    ) : RouteAction(mapView) {

        private var movedPoint: AGeoPoint? = null

        override fun execute() {
            points.add(index, endPoint)
            // Inserting the new point at index pushes the old one to index + 1, so removing that
            // slot replaces the point in place and keeps the old one for undo.
            movedPoint = points.removeAt(index + 1)
            updateLength()
            refreshMap()
        }

        override fun undo() {
            // Nothing to restore if execute never ran.
            val moved = movedPoint ?: return

            // Mirrors execute: the old point goes back in at index and the moved-in point, now at
            // index + 1, is dropped.
            points.add(index, moved)
            points.removeAt(index + 1)
            updateLength()
            refreshMap()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.movePoint)
    }

    private inner class ReverseRouteAction(mapView: MapView) : RouteAction(mapView) {

        override fun execute() {
            // An empty route is left alone and the map is not refreshed.
            if (points.isEmpty()) return
            synchronized(points) {
                points.reverse()
            }
            refreshMap()
        }

        override fun undo() {
            // Reversing twice gives the original order, so undo simply reverses again.
            execute()
        }

        override fun getDescription(): String = getLayerContext().getString(ResourceIdsF.reverseRoute)
    }

    /**
     * Add a point to the route. If a point is selected, the new point is inserted after it,
     * otherwise it is appended to the end of the route.
     */
    fun addPoint(mapView: MapView, gp: AGeoPoint) {
        runCommand(AddPointAction(mapView, gp, selectedPoint))
    }

    /**
     * Delete the selected point.
     */
    fun deleteSelectedPoint(mapView: MapView): Boolean {
        // Returns false when nothing is selected or the selection is no longer in the route.
        val pointToDelete = selectedPoint ?: return false

        if (points.contains(pointToDelete)) {
            runCommand(DeletePointAction(mapView, pointToDelete))
            return true
        }
        return false
    }

    /**
     * Set the current route.
     *
     * @param routePoints The points to connect.
     * @param id The database id of the route.
     */
    fun setRoute(routePoints: ArrayList<AGeoPoint>, id: Long) {
        // Replaces the points and recomputes the length without touching the undo history.
        synchronized(points) {
            points.clear()
            points.addAll(routePoints)
            routeId = id
            routeLength = GeoCalculator().pathLength(routePoints)
        }
    }

    /**
     * Helper for creating the label text.
     *
     * @param point The point to use.
     * @param index The index in the route list.
     *
     * @return Label text to display.
     */
    private fun labelFor(point: AGeoPoint, index: Int): String {
        // Labels are 1-based; only texts with an extra label are ellipsized to labelMaxWidth.
        val sb = StringBuilder((index + 1).toString())
        val lbl = point.getData("label")
        if (lbl != null) {
            sb.append(": $lbl")
            return TextUtils.ellipsize(sb.toString(), labelPaint, labelMaxWidth, TextUtils.TruncateAt.END).toString()
        }
        return sb.toString()
    }

    /**
     * Layout the label depending on the label placer.
     *
     * @param which Bit flag for given positions.
     * @param text The label itself.
     * @param offset The offset for drawing to put.
     */
    private fun layoutLabel(which: Int, text: TextLabel, offset: PixelPoint) {
        val textWidth = text.getBounds().width().toFloat()
        val textHeight = text.getBounds().height().toFloat()
        val halfWidth = textWidth / 2f
        val halfHeight = textHeight / 2f

        // The placer's bit flag picks the side: 2 above, 4 right, 16 left, anything else below.
        // E.g. markerRadius 12 and a label 20 px high placed above gives offset y = -(12 + 10) =
        // -22.
        when (which) {
            2 -> {
                offset.x = 0f
                offset.y = -(markerRadius + halfHeight)
            }

            4 -> {
                offset.x = markerRadius + halfWidth
                offset.y = 0f
            }

            16 -> {
                offset.x = -(markerRadius + halfWidth)
                offset.y = 0f
            }

            else -> {
                offset.x = 0f
                offset.y = markerRadius + halfHeight
            }
        }
    }

    /**
     * Handle tap events for selecting or adding a point.
     */
    override fun onTap(event: MotionEvent, mapView: MapView): Boolean {
        if (!editable) return false
        // A tap cancels any drag selection, so no drag offset is drawn afterwards.
        selectedIndex = -1

        val result = findPointAt(event.x, event.y, mapView)
        if (result != null) {
            // Tapping the point that is already selected clears the selection; tapping any other
            // point selects it.
            selectedPoint =
                if (selectedPoint?.let { points.indexOf(it) } == result.index) null else result.point
            mapView.invalidateMap()
        } else {
            val newPoint = mapView.pixelToGeo(event.x, event.y, AGeoPoint())
            // The previous selection is kept because the new point is inserted after it; the new
            // point then becomes the selection, so repeated taps chain points one after another.
            val oldSelected = selectedPoint
            selectedPoint = newPoint
            newPoint?.let { runCommand(AddPointAction(mapView, it, oldSelected)) }
        }
        return true
    }

    /**
     * Handle drag events to reposition the selected point.
     */
    override fun onDrag(event: MotionEvent, mapView: MapView): Boolean {
        // Drags only work after selectAt has hit a point and set selectedIndex.
        if (!editable || selectedIndex == -1) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // The offset is measured from where the press first hit the point.
                dragOffsetX = event.x.toInt() - dragStartX
                dragOffsetY = event.y.toInt() - dragStartY
                mapView.invalidate()
                updateDragPosition(mapView, dragStartX + dragOffsetX, dragStartY + dragOffsetY)
                return true
            }

            MotionEvent.ACTION_UP -> {
                // The point's screen position plus the drag offset is turned back into a geo
                // position.
                val originalGeoPoint = points[selectedIndex]
                val tmpPoint = PixelPoint()
                mapView.geoToScreen(originalGeoPoint, tmpPoint)
                tmpPoint.x += dragOffsetX
                tmpPoint.y += dragOffsetY
                val targetPoint = mapView.pixelToGeo(tmpPoint.x, tmpPoint.y, AGeoPoint())
                val oldIndex = selectedIndex

                // Drag state is cleared before the command runs, because the command refreshes
                // the map and any leftover offset would be drawn again on top of the new
                // position. Without a geo position the point stays where it was.
                selectedIndex = -1
                dragOffsetX = 0
                dragOffsetY = 0
                dragStartX = 0
                dragStartY = 0
                setDragging(false)

                targetPoint?.let { target ->
                    target.putData("label", originalGeoPoint.getData("label"))
                    selectedPoint = target
                    runCommand(MovePointAction(mapView, oldIndex, target))
                } ?: mapView.invalidate()
                return true
            }
        }
        return false
    }

    /**
     * Select a point at the given screen coordinates.
     */
    override fun selectAt(x: Float, y: Float, mapView: MapView): Boolean {
        if (!editable || points.isEmpty()) return false

        val result = findPointAt(x, y, mapView)
        selectedPoint = result?.point
        selectedIndex = result?.index ?: -1

        return if (selectedIndex != -1) {
            // Dragging starts only when a point was hit; a miss also clears the selection.
            setDragging(true)
            updateDragPosition(mapView, dragStartX, dragStartY)
            true
        } else {
            false
        }
    }

    /**
     * Find the nearest point to the given screen coordinates within touch distance.
     */
    private fun findPointAt(x: Float, y: Float, mapView: MapView): HitResult? {
        mapView.fillBoundingBox(visibleBox)
        // Only points inside the visible box can be hit.
        val filteredPoints = ArrayList<AGeoPoint>().apply {
            points.forEach { if (visibleBox.contains(it.latitude, it.longitude)) add(it) }
        }

        // Sort the points so points closest to the touched point will be tested first.
        mapView.pixelToGeo(x, y, tmpGeoPoint)
        pointComparator.referenceLat = tmpGeoPoint.latitude
        pointComparator.referenceLon = tmpGeoPoint.longitude
        // Nearest points come first, so when hit boxes overlap, the point closest to the touch
        // wins.
        filteredPoints.sortWith(pointComparator)

        for (point in filteredPoints) {
            mapView.geoToScreen(point, tmpScreenPoint)

            val testRect = RectF(
                tmpScreenPoint.x, tmpScreenPoint.y,
                tmpScreenPoint.x, tmpScreenPoint.y
            )
            // The hit box becomes a square of side 2 * touchSlop around the point, e.g. a slop of
            // 24 px gives 48 x 48 px.
            testRect.inset(-touchSlop.toFloat(), -touchSlop.toFloat())

            if (testRect.contains(x, y)) {
                // indexOf matches by equality, so among equal points the first index is returned.
                val idx = points.indexOf(point)
                // Side effect: the hit position becomes the drag start used by selectAt and
                // onDrag.
                dragStartX = x.toInt()
                dragStartY = y.toInt()
                mapView.invalidate()
                return HitResult(point).apply {
                    index = idx
                    this.x = dragStartX
                    this.y = dragStartY
                }
            }
        }
        return null
    }

    /**
     * Calculate route length.
     */
    private fun updateLength() {
        routeLength = GeoCalculator().pathLength(points)
    }

    /**
     * Clear the current route.
     */
    fun clearRoute(mapView: MapView) {
        runCommand(ClearRouteAction(mapView))
    }

    /**
     * Check if points have been changed.
     */
    fun hasChanges(): Boolean = undoManager.hasHistory()

    /**
     * Number of points in the route.
     */
    fun getPointCount(): Int = points.size

    /**
     * Check if a point is currently selected.
     */
    fun hasSelectedPoint(): Boolean = selectedPoint?.let { points.contains(it) } ?: false

    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Stored so that onPendingChanged can refresh the view.
        this.mapView = mapView

        // An empty route draws nothing, not even the pending path.
        if (points.isEmpty()) return

        mapView.fillBoundingBox(visibleBox)
        if (needsLineRedraw)
            drawRouteLines(canvas, mapView, visibleBox, matrix)
        if (hasPendingList && routeProvider.isReady) {
            routeOverlay.drawPath(
                canvas,
                mapView,
                visibleBox,
                routeProvider.buildPath(
                    mapView.zoomLevelAdjustedToESPGS3857,
                    mapView.baseScale
                ),
                linePaint,
                shadowPaint
            )
        }
        // Markers are drawn last so they sit on top of both the straight lines and the provider's
        // path.
        drawMarkers(canvas, mapView, matrix)
    }

    /**
     * Draws a preview of the layer.
     */
    override fun drawIndicator(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val margin = markerRadius

        // Calculate line dimensions
        val inset = min(w.toFloat() / 2f, h.toFloat() / 2f) / 8f + margin
        val lineStartX = inset
        val lineStartY = h.toFloat() - inset
        val lineEndX = w.toFloat() - inset
        val lineEndY = inset

        // Draw the line with shadow
        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, shadowPaint)
        canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint)

        // Draw marker points if there's enough space
        if (margin * 4 < min(w, h)) {
            markerDrawer.draw(canvas, lineStartX, lineStartY, false)
            markerDrawer.draw(canvas, lineEndX, lineEndY, false)
        }
    }

    fun setListener(cb: MapViewProvider) {
        listener = cb
    }

    /**
     * Uses tmpScreenPoint, so this must run while it still holds the current point's projection.
     */
    private fun drawLabel(canvas: Canvas, label: TextLabel) {
        label.draw(
            canvas,
            tmpScreenPoint.x + labelOffset.x,
            tmpScreenPoint.y + labelOffset.y
        )
    }

    private fun getLabelView(pt: AGeoPoint, idx: Int): TextLabel {
        // Labels are cached by index, not by point; text and shape are set again on every draw, so
        // a reused label still matches the point now at that index.
        val l = labelViews[idx] ?: TextLabel(
            getLayerContext(),
            null,
            labelPaint.textSize,
            ContextCompat.getColor(getLayerContext(), android.R.color.white),
            baseLabelColor
        ).also {
            it.setShape(LabelDrawing.Shape.Circle)
            it.setMinHeight(getLayerContext().resources.getDimension(CommonDimenIds.LABEL_MIN_HEIGHT))
            labelViews[idx] = it
        }
        val labelStr = labelFor(pt, idx)
        // Short texts such as "12" get a circle; longer ones such as "3: A" get a rounded
        // rectangle.
        l.setShape(
            if (labelStr.length < 3) LabelDrawing.Shape.Circle
            else LabelDrawing.Shape.RoundedRect
        )
        l.setText(labelStr)

        return l
    }

    /**
     * Check if the last undone change can be redone.
     */
    fun canRedo(): Boolean = undoManager.canRedo()

    /**
     * Check if the last change can be undone.
     */
    fun canUndo(): Boolean = undoManager.canUndo()

    /**
     * Undo the last route change.
     */
    fun undo(): Boolean = undoManager.undo()

    interface MapViewProvider {
        val mapView: MapView
    }
}
