package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.LastKnownLocationSource
import app.coords.StopDurationFormatter
import app.coords.UnitFormatter
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.LabelRenderer
import com.miberen.mapapp.MapDimenIds
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.LabelDrawing
import com.miberen.mapapp.ui.TextBubble
import com.miberen.mapapp.ui.VAlign
import data.WayPointManager
import geom.PixelPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.StringIds
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Interactive marker layer for showing a set of [WayPoint]s.
 */
class WayPointLayer2(ctx: Context, labelOffset: Float) : MapLayer() {

    /**
     * The callout-kind rendering style for the focused (= touched) waypoint.
     */
    enum class CalloutStyle {
        /**
         * Text is built by buildLabelText and cached in the bubble when the waypoint gets the
         * focus.
         */
        Bubble,   // default: speech bubble with configurable rows (name, note, altitude, distance, bearing, coords)
        Focused   // no bubble, the icon is drawn in its selected state
    }

    /**
     * Controls which informations are added to a bubble-style waypoint label
     */
    class LabelConfig {
        var alt: Boolean = true
        var bearing: Boolean = false
        var distance: Boolean = false
        var coords: Boolean = false

        override fun equals(other: Any?): Boolean {
            return if (other == null || other !is LabelConfig) {
                false
            } else alt == other.alt && coords == other.coords && bearing == other.bearing && distance == other.distance
        }

        /**
         * Covers the same four flags as equals, so equal configs hash alike.
         */
        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
        }
    }

    /**
     * Wraps a [WayPoint] with the icon to draw it with, its cached screen position and its label.
     */
    private class WayPointEntry(
        wp: WayPoint, mapIcon: MapIconDrawer.MapIcon
    ) {
        var wayPoint: WayPoint = wp
            private set

        var icon: MapIconDrawer.MapIcon = mapIcon
            private set

        val position by lazy { PixelPoint() }
        var labelText: String? = null
        val bounds: Rect by lazy { Rect() }
        var labelOffset = 0f
        var visible = false
        var labelDrawn = false

        init {
            updateLabel()
        }

        fun update(wp: WayPoint, mapIcon: MapIconDrawer.MapIcon) {
            this.wayPoint = wp
            this.icon = mapIcon
            updateLabel()
        }

        private fun updateLabel() {
            // A blank name yields no label, and long names are shortened to 16 characters.
            labelText = wayPoint.name.let { if (it.isBlank()) null else StopDurationFormatter.ellipsize(it, 16) }
            // Distance from the anchor point to the icon's bottom edge, plus the gap. Example:
            // height 32, pivotY 0.5, gap 4 gives 20.
            labelOffset = icon.height * (1f - icon.pivotY) + icon.labelGap
        }
    }

    private val appContext = ctx.applicationContext
    private val iconManager = MapIconDrawer(ctx)
    private val numberFormatter = DistanceFormatter()
    private val bubbleInset = ctx.resources.getDimension(DimenIds.bubble_padding)

    private val wayPoints = ArrayList<WayPoint>()
    private val entries = ArrayList<WayPointEntry>()
    private var labelsEnabled = true
    private val tmpPoint = PixelPoint()
    private val viewBox = BBox84()
    private val drawnEntries = HashSet<WayPointEntry>()
    private var mapView: MapView? = null

    private var hiddenIds: MutableList<Long> = ArrayList()
    private var style: CalloutStyle = CalloutStyle.Bubble

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, ColorIds.waypoint_bubble_stroke)
        strokeWidth = ctx.resources.getDimension(DimenIds.bubble_stroke_width)
    }

    // TextBubble takes the text size, then the text and background colours; the offset goes to
    // setLabelOffset.
    private val bubbleLazy = lazy {
        TextBubble(
            appContext, null, ctx.resources.getDimension(DimenIds.label_text_size),
            ContextCompat.getColor(ctx, ColorIds.waypoint_bubble_text), ContextCompat.getColor(ctx, ColorIds.waypoint_bubble_bg),
            Layout.Alignment.ALIGN_CENTER, HAlign.CENTER, VAlign.BOTTOM
        ).apply {
            setLabelOffset(labelOffset)
            setShape(LabelDrawing.Shape.RectWithArrow)
            setBorderPaint(linePaint)
            setPaddingHorizontal(bubbleInset)
            setPaddingVertical(bubbleInset)
            arrowWidth = bubbleInset / 2f
            arrowHeight = bubbleInset / 2f
            setRoundedCorners(true)
        }
    }

    private val textPaintLazy = lazy {
        Paint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(DimenIds.label_text_size)
        }
    }

    // Declared before labelRenderer, which reads it while it is built.
    private val offsetPx = ctx.resources.getDimension(MapDimenIds.label_inset)
    private val labelRenderer = LabelRenderer(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setBackgroundColor(Color.parseColor("#cceeeeee"))
        setLabelOffset(labelOffset - this@WayPointLayer2.offsetPx)
        setMaxWidth(42)
    }
    private val distanceCalcLazy = lazy { GeoCalculator() }
    private var labelsVisible = true
    private val touchRect = RectF()
    private var focused: WayPoint? = null
    private var labelConfig = LabelConfig()

    private val formatterLazy = lazy { CoordFormatter.fromDefaultPrefs(appContext) }
    /**
     * One instance reused on every draw to hold the bubble anchor.
     */
    private val labelPosition = LabelPosition()
    private var scale = 1f
    private val iconSizePx = ctx.resources.getDimensionPixelSize(DimenIds.icon_size)
    private var loading = false
    private val minTouchWidth = ctx.resources.getDimension(DimenIds.min_touch_width)

    private var touchActive = false
    private var touchBlocked = false
    private var focusedEntry: WayPointEntry? = null

    init {
        zIndex = 300
    }

    /**
     * Stores the projected screen point [p] in [entry].
     */
    private fun placeEntry(entry: WayPointEntry, p: PixelPoint) {
        entry.position.set(p)
    }

    /**
     * Projects and draws a single [entry] (and its label if [checkOverlap] is set). With [checkBox] entries outside [box]
     * are skipped. [selected] draws the icon in its selected state.
     */
    private fun drawEntry(canvas: Canvas, mapView: MapView, entry: WayPointEntry, box: BBox84, checkOverlap: Boolean, checkBox: Boolean, selected: Boolean) {
        var v = true
        if (!checkBox || entry.wayPoint in box) {
            mapView.geoToScreen(entry.wayPoint.location, tmpPoint)
            placeEntry(entry, tmpPoint)
            drawIcon(canvas, entry.wayPoint, entry.position, selected)
            if (checkOverlap) {
                drawLabel(canvas, entry, entry.position, selected)
            }
            drawnEntries += entry
        } else {
            v = false
        }
        // Entries outside the box are marked invisible, so touch hit tests skip them instead of
        // using a screen position left from an earlier frame.
        entry.visible = v
    }

    /**
     * Draws the icon for [p] at [sp] via [MapIconDrawer.draw].
     */
    private fun drawIcon(canvas: Canvas, p: WayPoint, sp: PixelPoint, selected: Boolean) {
        iconManager.draw(canvas, p.index, sp.x, sp.y, this.scale, selected)
    }

    /**
     * Draws the label for [entry] next to [sp].
     */
    private fun drawLabel(canvas: Canvas, entry: WayPointEntry, sp: PixelPoint, selected: Boolean) {
        val l = entry.labelText ?: return

        val x = sp.x
        // Puts the text below the icon: labelOffset clears the icon and its gap, plus 1.1 text
        // heights.
        val y = sp.y + entry.labelOffset + labelRenderer.textHeight * 1.1f

        if (labelsEnabled) {
            with(labelRenderer) {
                getBounds(l, entry.bounds)
                // Centres the label horizontally on x and puts its bottom edge at y. Example: a
                // 80x20 label at (100, 200) gets bounds 60,180 to 140,200.
                entry.bounds.offsetTo(x.toInt(), y.toInt())
                entry.bounds.offset(entry.bounds.width() / -2, -entry.bounds.height())
            }
            // Only labels already drawn in this frame are compared. The entry is added to
            // drawnEntries after this call, so it is never compared with itself. Earlier entries
            // in the list win where labels overlap.
            if (overlapsDrawn(entry)) return
        }

        canvas.save()
        canvas.translate(x, y)
        labelRenderer.draw(canvas, l, 0f, 0f)
        canvas.restore()
        entry.labelDrawn = true
    }

    private fun getFormatter(): CoordinateFormatter = formatterLazy.value

    /**
     * Computes the bubble position above or below the icon at [sp].
     */
    private fun bubblePosition(mapView: MapView, p: WayPoint, sp: PixelPoint, pos: LabelPosition): LabelPosition {
        val mi = iconManager.getIcon(p.index)!!
        // When the icon lies in the lower quarter of the view, the bubble is placed with TOP and
        // anchored at the icon's top edge. Otherwise it uses BOTTOM, anchored below the icon plus
        // labelGap. Example: an icon 40 high with pivotY 1 gives yOff -40 for TOP and labelGap for
        // BOTTOM.
        pos.placement = if (sp.y > (mapView as View).height * .75) VAlign.TOP else VAlign.BOTTOM

        return pos.apply {
            val yOff = when (pos.placement) {
                VAlign.TOP -> mi.height * (0f - mi.pivotY)
                VAlign.BOTTOM -> mi.height * (1f - mi.pivotY) + mi.labelGap
                else -> 0f
            }

            x = sp.x
            y = sp.y + yOff
        }
    }

    /**
     * Builds the configured multi-line callout text for [p]: always the name (or `…` if blank) and the note, plus the
     * altitude/distance/bearing/coordinate rows enabled via [labelConfig].
     */
    private fun buildLabelText(p: WayPoint): String {
        val sb = StringBuilder()

        val name = p.name
        sb.append(if (name.isBlank()) "…" else name)

        val note = p.note
        if (note != null && note.isNotBlank()) {
            sb.append("\n")
            sb.append(note)
        }

        if (labelConfig.alt && p.hasAltitude) {
            sb.append("\n")
                .append(appContext.getString(StringIds.altitude))
                .append(": ")
                .append(UnitFormatter.formatElevation(p.altitude.toDouble(), numberFormatter).format(appContext))
        }
        if (labelConfig.distance || labelConfig.bearing) {
            // Distance and bearing rows appear only when a last known location exists. The bearing
            // is measured from that location to the waypoint.
            LastKnownLocationSource.getLastKnownLocation(appContext)?.let { loc ->
                if (labelConfig.distance) {
                    sb.append("\n")
                        .append(appContext.getString(ResourceIdsF.distance))
                        .append(": ")
                        .append(UnitFormatter.formatDistanceDefault(getDistanceCalc().distanceTo(loc, p.location), numberFormatter).format(appContext))
                }
                if (labelConfig.bearing) {
                    sb.append("\n")
                        .append(appContext.getString(ResourceIdsF.bearing))
                        .append(": ")
                        .append(
                            UnitFormatter.formatBearing(getDistanceCalc().bearingTo(loc, p.location).toFloat(), numberFormatter).format(appContext, DistanceFormatter.Style.NORMAL)
                        )
                }
            }
        }

        if (labelConfig.coords) {
            sb.append("\n")
                .append(getFormatter().formatPoint(p.geoPoint))
        }

        return sb.toString()
    }

    private fun getBubble(): TextBubble = bubbleLazy.value
    private fun getDistanceCalc(): GeoCalculator = distanceCalcLazy.value

    /**
     * Finds the existing [WayPointEntry] with the same id as [p], or `null`.
     */
    private fun findEntry(p: WayPoint): WayPointEntry? = synchronized(entries) { entries.firstOrNull { it.wayPoint.id == p.id } }

    /**
     * Converts the [WayPoint] list to a [LongArray] for Bundle persistence.
     */
    private fun List<WayPoint>.toLongArray(): LongArray = MapItem.getIds(this) ?: LongArray(0)

    private fun overlapsDrawn(e: WayPointEntry): Boolean {
        // labelDrawn is reset for every entry at the start of draw, so only labels from the
        // current frame block a new one.
        if (drawnEntries.isEmpty()) return false

        for (other in drawnEntries) {
            if (other.labelDrawn && other.bounds.intersects(e.bounds.left, e.bounds.top, e.bounds.right, e.bounds.bottom)) return true
        }
        return false
    }

    /**
     * test if a point on the screen ([x], [y]) has hit the given icon drawn at [pos].
     * the icon will be moved from the screen position on by shift it with it's pivot factors to left and top.
     * Narrow icons get a touch rect widened to at least [minTouchWidth].
     */
    private fun isTouched(icon: MapIconDrawer.MapIcon, pos: PixelPoint, x: Float, y: Float): Boolean {
        // The rect is shifted by the pivot, so the anchor point maps to the pivot of the icon.
        // Example: a 24x32 icon with pivot (0.5, 1) at (100, 200) covers 88..112 by 168..200. With
        // minTouchWidth 48 it is widened by 12 on each side, to 76..124.
        touchRect.set(pos.x, pos.y, pos.x + icon.width, pos.y + icon.height)
        touchRect.offset(-(icon.width * icon.pivotX), -(icon.height * icon.pivotY))
        if (touchRect.width() < minTouchWidth) {
            val offX = (minTouchWidth - touchRect.width()) / 2f
            touchRect.inset(-offX, 0f)
        }
        return touchRect.contains(x, y)
    }

    /**
     * Restore runs in two steps: a database lookup on the IO dispatcher, then applying the result
     * on the main thread. restoreState sets loading to true and this resets it to false.
     * cancelLoad sets it back to true, so a restore that was cancelled after the lookup finished
     * drops its result. That is why loading is checked again at each step.
     */
    private fun startRestore(context: Context, savedInstanceState: Bundle, key: String) {
        loading = false
        updateJob = CoroutineScope(Dispatchers.Main).launch {
            val wpt_source = WayPointManager.getInstance(context)
            val weakLayer = WeakReference(this@WayPointLayer2)

            val result = withContext(Dispatchers.IO) {
                val l = arrayListOf<WayPoint>()
                val ids = savedInstanceState.getLongArray(key)
                if (ids != null && ids.isNotEmpty()) {
                    val wayPoints = wpt_source.getWayPoints(ids)
                    if (!wayPoints.isNullOrEmpty()) {
                        weakLayer.get()?.let { layer ->
                            if (!layer.loading) {
                                // Hidden ids are taken only when the saved array is non-empty;
                                // otherwise the current list stays.
                                val hiddenIds = savedInstanceState.getLongArray(layer.stateKey(key, "hidden"))
                                if (hiddenIds != null && hiddenIds.isNotEmpty()) {
                                    layer.hiddenIds = hiddenIds.toMutableList()
                                }

                                l.addAll(wayPoints)
                            }
                        }
                    }
                }
                l
            }

            if (result.isNotEmpty() && !loading) {
                weakLayer.get()?.also { layer ->
                    if (!loading) {
                        // Waypoints are set before the focus is restored, so findEntry in
                        // setFocused can find the new entry for the focused waypoint.
                        layer.setWayPoints(result)
                        savedInstanceState.getParcelable<WayPoint>(layer.stateKey(key, "focused"))?.let { focused ->
                            layer.setFocused(focused)
                        }
                        layer.mapView?.invalidateMap()
                    }
                }
            }
        }
    }

    /**
     * Clears the current focused waypoint.
     */
    fun clearFocus() {
        if (this.focused != null) {
            setFocused(null)
        }
    }

    /**
     * Returns the [LabelConfig].
     */
    fun getLabelConfig() = labelConfig

    /**
     * Returns the current focused waypoint.
     */
    fun getFocused(): WayPoint? = focused

    /** Shown, so its waypoints can be tapped. */
    val isEnabled: Boolean
        get() = isVisible

    /**
     * Returns the number of waypoints.
     */
    fun getCount(): Int = wayPoints.size

    /**
     * Returns an unmodifiable view of the [WayPoint]s.
     */
    fun getWayPoints(): List<WayPoint> = Collections.unmodifiableList(wayPoints)

    /**
     * Finds the waypoint whose icon covers the screen position ([x], [y]); `null` if none.
     */
    fun findWayPointAt(x: Float, y: Float): WayPoint? {
        entries.forEach { e ->
            if (e.visible && isTouched(e.icon, e.position, x, y)) {
                return e.wayPoint
            }
        }
        return null
    }

    /**
     * `true` if [wayPoint] is part of this layer and not currently hidden.
     */
    fun isVisible(wayPoint: WayPoint?): Boolean {
        // contains relies on WayPoint equality, while hidden state is tracked by id.
        return wayPoint != null && wayPoints.contains(wayPoint) && !hiddenIds.contains(wayPoint.id)
    }

    /**
     * Handles DOWN/MOVE/UP touch events: a DOWN on a waypoint focuses it, an UP ends the touch.
     */
    fun handleTouch(e: MotionEvent): Boolean {
        // While blocked, every event is passed on unhandled.
        return if (touchBlocked) false
        else when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                if (wayPoints.isEmpty()) false
                else {
                    touchActive = false
                    synchronized(entries) {
                        entries.any { entry ->
                            if (entry.visible && isTouched(entry.icon, entry.position, e.x, e.y)) {
                                touchActive = true
                                setFocused(entry.wayPoint)
                                // Returns from handleTouch itself, because any is inline, so the
                                // first visible hit gets the focus and ends the search.
                                return true
                            }
                            false
                        }
                    }
                    false
                }
            }

            MotionEvent.ACTION_UP -> {
                if (touchActive) {
                    touchActive = false
                    true
                } else false
            }

            // MOVE is consumed only while a DOWN hit a waypoint, so the map does not pan during
            // that gesture.
            MotionEvent.ACTION_MOVE -> touchActive
            else -> false
        }
    }

    @Synchronized
    fun clear() {
        wayPoints.clear()
        entries.clear()
    }

    /**
     * Removes a single waypoint with the given database id.
     */
    fun removeById(id: Long) {
        removeWayPoints(listOf(id))
    }

    /**
     * Removes the waypoints with the given database [ids].
     */
    fun removeWayPoints(ids: List<Long>) {
        if (wayPoints.isNotEmpty() && ids.isNotEmpty()) {
            synchronized(this) {
                // Waypoints with id -1 never match, so unsaved waypoints cannot be removed by id.
                wayPoints.filter { w -> w.id != -1L && ids.contains(w.id) }.let {
                    if (it.isNotEmpty()) wayPoints.removeAll(it)
                }

                entries.filter { e -> e.wayPoint.id != -1L && ids.contains(e.wayPoint.id) }.let {
                    if (it.isNotEmpty()) entries.removeAll(it)
                }
            }
            this.focused?.also { if (it.id != -1L && ids.contains(it.id)) clearFocus() }
        }
    }

    fun setLabelsVisible(labelsVisible: Boolean) {
        this.labelsVisible = labelsVisible
    }

    fun setLabelConfig(labelConfig: LabelConfig) {
        // LabelConfig compares by value, so passing an equal config does not rebuild the bubble
        // text.
        if (this.labelConfig == labelConfig) return
        this.labelConfig = labelConfig
        // Only a focused waypoint shows the bubble, so only its text needs rebuilding.
        focused?.also { wp ->
            getBubble().text = buildLabelText(wp)
            focusedEntry = findEntry(wp)
        }
    }

    override fun cancelLoad() {
        updateJob?.apply {
            cancel()
            loading = true
            updateJob = null
        }
    }

    fun setStyle(value: CalloutStyle) {
        style = value
    }

    /**
     * Sets (or clears, with `null`) the focused waypoint. A non-null [wp] builds its label text
     * (bubble style) and caches its [WayPointEntry] for later drawing; `null` clears the focus.
     */
    fun setFocused(wp: WayPoint?) {
        focusedEntry = wp?.let {
            // Bubble text is built only in bubble style. After a later setStyle it is not rebuilt
            // until the next setFocused.
            if (style == CalloutStyle.Bubble) getBubble().text = buildLabelText(it)
            findEntry(it)
        }
        focused = wp
    }

    /**
     * Sets the icon scale factor.
     */
    fun setScale(value: Float) {
        scale = value
    }

    fun setLabelOffset(f: Float) {
        // The renderer gets the offset minus the label inset, while the bubble gets the full
        // offset.
        labelRenderer.setLabelOffset(f - offsetPx)
        getBubble().setLabelOffset(f)
    }

    fun setTouchBlocked(blocked: Boolean) {
        touchBlocked = blocked
    }

    /**
     * Hides the waypoint [wp] from drawing when [visible] is `false`, shows it again otherwise.
     */
    fun setVisible(wp: WayPoint?, visible: Boolean) {
        if (wp == null) return
        synchronized(hiddenIds) {
            if (!visible) hiddenIds.add(wp.id) else hiddenIds.remove(wp.id)
        }
    }

    /**
     * Replaces all waypoints, rebuilding their entries.
     */
    @Synchronized
    fun setWayPoints(waypoints: List<WayPoint>) {
        wayPoints.clear()
        wayPoints += waypoints
        entries.clear()
        waypoints.forEach {
            // A missing icon for any index throws, which leaves wayPoints set and entries only
            // partly rebuilt.
            val mi = iconManager.getIcon(it.index)!!
            entries += WayPointEntry(it, mi)
        }
    }

    /**
     * Replaces the existing waypoint with the same id as [waypoint] and updates its entry.
     */
    fun updateWayPoint(waypoint: WayPoint) {
        if (wayPoints.isEmpty()) return

        synchronized(this) {
            val idx = wayPoints.firstOrNull { it.id == waypoint.id }?.let { wayPoints.indexOf(it) } ?: -1
            if (idx != -1) {
                wayPoints[idx] = waypoint
                // The entry keeps its old waypoint and icon when the new index has no icon.
                findEntry(waypoint)?.also { e ->
                    iconManager.getIcon(waypoint.index)?.also { mi ->
                        e.update(waypoint, mi)
                    }
                }
            }
        }
        // Focus is cleared when the focused waypoint changes, so the bubble does not keep text
        // built from the old data.
        this.focused?.also { if (it.id == waypoint.id) clearFocus() }
    }

    /**
     * Draws every waypoint with its label and the focused waypoint (with its bubble in bubble style). Stores [mapView].
     * @see [MapLayer.draw]
     */
    override fun draw(c: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, iSource: Matrix?) {
        this.mapView = mapView

        if (wayPoints.isEmpty()) return

        mapView.fillBoundingBox(viewBox)
        viewBox.normalize()

        drawnEntries.clear()

        val focused = this.focused
        synchronized(entries) {
            // Non-focused entries are drawn first and the focused one last, so it sits on top of
            // the others. labelsVisible decides whether normal labels are drawn at all.
            entries.forEach { e ->
                e.labelDrawn = false

                val wid = e.wayPoint.id
                if (!hiddenIds.contains(wid) && (focused == null || wid != focused.id)) {
                    drawEntry(c, mapView, e, viewBox, labelsVisible, checkBox = true, selected = false)
                }
            }
        }
        if (focused != null && !hiddenIds.contains(focused.id)) {
            focusedEntry?.also { e ->
                when (style) {
                    CalloutStyle.Bubble -> {
                        // The focused entry is projected without the box check, so it gets a
                        // position even outside the view. Its normal label is not drawn, because
                        // the bubble takes its place.
                        drawEntry(c, mapView, e, viewBox, checkOverlap = false, checkBox = false, selected = false)
                        bubblePosition(mapView, focused, e.position, labelPosition).also { pos ->
                            getBubble().vAlign = pos.placement
                            getBubble().draw(c, pos.x, pos.y)
                        }
                    }

                    CalloutStyle.Focused -> {
                        drawEntry(c, mapView, e, viewBox, checkOverlap = false, checkBox = false, selected = true)
                    }
                }
            }
        }
    }

    /**
     * @see [MapLayer.restoreState]
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        loading = true
        startRestore(appContext, savedInstanceState, key)
    }

    /**
     * Persists all waypoints, the focused one and the hidden ids under `key`.
     * @see [MapLayer.saveState]
     */
    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Only ids are stored, and the waypoints are reloaded from WayPointManager on restore. The
        // focused waypoint is stored as a whole Parcelable. With no waypoints nothing is written,
        // so a later restore finds no ids and leaves the layer unchanged.
        if (wayPoints.isNotEmpty()) {
            outState.putLongArray(key, wayPoints.toLongArray())
            focused?.also {
                outState.putParcelable(stateKey(key, "focused"), it)
            }

            if (hiddenIds.isNotEmpty()) outState.putLongArray(stateKey(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    /**
     * Adds [waypoint] (see [addWayPoints]).
     */
    @Synchronized
    fun addWayPoint(waypoint: WayPoint) {
        addWayPoints(listOf(waypoint))
    }

    /**
     * Adds the given [WayPoint]s (at least those which aren't added yet).
     */
    @Synchronized
    fun addWayPoints(waypointsToAdd: List<WayPoint>) {
        waypointsToAdd.forEach { wp ->
            if (wayPoints.any { it.isSameLocation(wp) }) return@forEach

            wayPoints += wp
            // Every waypoint index must have a map icon here; a missing icon throws.
            val mi = iconManager.getIcon(wp.index)!!
            entries += WayPointEntry(wp, mi)
        }
    }

    /**
     * Held in the companion, so cancelLoad on any instance cancels the restore started most
     * recently by any WayPointLayer2.
     */
    companion object {
        // shared by all instances, the job restoring the saved waypoints
        private var updateJob: Job? = null
    }

    private class LabelPosition {
        var x = 0f
        var y = 0f
        var placement: VAlign = VAlign.BOTTOM
    }
}
