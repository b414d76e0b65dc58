/*
 * Draws recorded tracks as one entry per segment of at least two points, with per-track color,
 * visibility and start/end icons, and lets a touch on an entry's end points select its track.
 * Until an entry's PathDecorator calls onDecorated, only a faded precomputed path is drawn and the
 * entry cannot be touched. Each draw stores the map view and refills the bounding box that drawing
 * and hit testing share. removeTracks records the ids it removes, so that restoreState leaves them
 * out.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import androidx.annotation.ColorInt
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.MapIconDrawer.MapIcon
import com.miberen.mapapp.MapIconDrawer.MapIcon2
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import geo.AltitudePoint
import geom.PixelPoint
import geometry.TrackPath
import geometry.TrackPathSet
import com.miberen.mapapp.DimenIds
import app.coords.LogUtil
import app.coords.MarkerDrawer
import com.miberen.mapapp.layers.PathDecorator
import java.util.Collections
import kotlin.math.min

/**
 * getTrackColor returns defaultColor for unknown ids, and lineWidth is the starting stroke of both
 * the normal and the faded paint.
 */
class TrackLayer2(
    ctx: Context,
    trackIconStartType: MapIcon2,
    trackIconEndType: MapIcon2,
    private val defaultColor: Int,
    lineWidth: Float
) : MapLayer() {

    /**
     * Set by draw; while it is null, hitTest finds no hit and onDecorated requests no redraw.
     */
    private var mapView: MapView? = null
    /**
     * True from an ACTION_DOWN that hit an entry until the next ACTION_UP, and returned for
     * ACTION_MOVE in between.
     */
    private var touching = false

    private val linePaint: Paint = Paint().apply {
        this.color = defaultColor
        this.strokeWidth = lineWidth
        this.strokeCap = Paint.Cap.ROUND
        this.isAntiAlias = true
        this.style = Paint.Style.STROKE
    }

    /**
     * A copy taken at construction with alpha 102 of 255 (40%), so later width or color changes on
     * linePaint do not reach it.
     */
    private val fadedPaint = Paint(linePaint).apply {
        alpha = 102
    }

    private val pathRenderer = MarkerDrawer()

    private var showStart = true
    private var showEnd = true

    /**
     * Holds one entry per usable segment, while trackIds holds one id per accepted track and
     * hiddenIds only the ids from the latest removeTracks call.
     */
    private val tracks = arrayListOf<TrackEntry>()
    private val trackIds = arrayListOf<Long>()
    private val trackColors = hashMapOf<Long, Int>()
    private val hiddenIds = hashSetOf<Long>()

    /**
     * Only drawIndicator reads this.
     */
    private var currentColor = defaultColor

    private val startPoint: PixelPoint = PixelPoint()
    /**
     * Refilled on each draw, and hitTest reuses the box from the latest draw.
     */
    private val bbox = BBox84()

    private val iconSize: Float
    private val startIcon: MapIcon
    private val endIcon: MapIcon

    private val enabled = true

    /**
     * If layer gets touched one of it's tracks, the id will be set.
     */
    var selectedId = -1L
        private set

    private val tmpRect = RectF()
    private val tmpPoint = PixelPoint()
    private val touchRadius: Float

    val trackCount: Int
        get() = trackIds.size

    /**
     * Null when empty, otherwise a read-only view of trackIds that reflects later adds and
     * removals.
     */
    val trackIdList: List<Long>?
        get() = if (trackIds.isEmpty()) {
            null
        } else Collections.unmodifiableList(trackIds)

    val entryCount: Int
    get() = tracks.size

    var restoredIds: LongArray? = null
        private set

    init {
        this.iconSize = ctx.resources.getDimension(DimenIds.trackIconSize)

        val ic = MapIconDrawer(ctx)
        // Falls back to the default start and end icons; if those are missing too, !! throws
        // during construction.
        startIcon = ic.getIcon(trackIconStartType) ?: ic.getIcon(MapIcon2.TrackStart)!!
        endIcon = ic.getIcon(trackIconEndType) ?: ic.getIcon(MapIcon2.TrackEnd)!!
        zIndex = 200

        this.touchRadius = ctx.resources.getDimension(DimenIds.touchRadius)
    }


    private fun toIdArray(): LongArray? {
        return if (trackIds.isEmpty()) {
            null
        } else {
            this.trackIds.toLongArray()
        }
    }

    /**
     * Rejects points outside the last drawn box before projecting, then tests a square of side 2 *
     * touchRadius: a point at (100, 200) with radius 20 gives 80..120 by 180..220, so a touch at
     * (115, 190) hits.
     */
    private fun hitTest(p: AltitudePoint, x: Float, y: Float): Boolean {
        if (p !in bbox) {
            return false
        } else {
            val mv = mapView ?: return false
            mv.geoToScreen(p, tmpPoint)
            tmpRect.set(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y)
            tmpRect.inset(-touchRadius, -touchRadius)
            return tmpRect.contains(x, y)
        }
    }

    private fun drawTracks(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        if (tracks.isEmpty()) {
            return
        }

        // An exception is logged and ends this draw, so entries after the failing one are skipped
        // until the next draw.
        try {
            // (1) get the current map bbox
            mapView.fillBoundingBox(bbox)

            // (2) normalize the bbox
            bbox.normalize()


            for (te in tracks) {
                if (!te.visible) continue

                if (te.decorated) {
                    te.decorator?.apply {
                        // This is the decorator's geo start point. The layer's PixelPoint is
                        // reused as the projection buffer for both the start and end icons.
                        val startPoint = startPoint
                        val path = buildPath(
                            mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale
                        )
                        if (path.isNotEmpty()) {
                            drawTrack(canvas, bbox, mapView, path, te.color)

                            startPoint?.apply {
                                if (this in bbox) {
                                    // The projection runs even when the start icon is hidden.
                                    drawPoint(mapView, this, matrix, this@TrackLayer2.startPoint)
                                    if (showStart) {
                                        startIcon.draw(
                                            canvas,
                                            this@TrackLayer2.startPoint
                                        )
                                    }
                                }
                            }

                            endPoint?.apply {
                                if (this in bbox) {
                                    // Overwrites the buffer the start icon just used, so the start
                                    // icon must be drawn before this.
                                    drawPoint(mapView, this, matrix, this@TrackLayer2.startPoint)
                                    if (showEnd) {
                                        endIcon.draw(
                                            canvas,
                                            this@TrackLayer2.startPoint
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Until its decorator reports back, an entry shows only its precomputed path,
                    // drawn with the faded paint.
                    te.decorationPath?.apply {
                        pathRenderer.drawPath(canvas, mapView, bbox, this.points, fadedPaint, null)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    private fun drawTrack(
        canvas: Canvas,
        bbox: BBox84, mapView: MapView,
        path: ArrayList<AltitudePoint>,
        @ColorInt color: Int
    ) {
        // linePaint is shared, so its color is set per entry; drawIndicator resets it to
        // currentColor before use.
        linePaint.color = color
        pathRenderer.drawPath(canvas, mapView, bbox, path, linePaint, null)
    }

    /**
     * Get the color for the given track id.
     *
     * @param id the track id.
     * @return the color of the track.
     */
    @ColorInt
    fun getTrackColor(id: Long): Int {
        return trackColors[id] ?: defaultColor
    }

    /**
     * Add a new track to the layer for display.
     *
     * @param t the track to be added.
     * @param tpsPaths 1:1 to track segments the usable path on the map.
     */
    @Synchronized
    fun addTrack(t: Track?, @ColorInt color: Int, tpsPaths: TrackPathSet? = null){
        // Null tracks and tracks with fewer than two points are ignored without recording an id.
        if (t == null) {
            return
        }

        if (t.getPointCount() < 2) {
            return
        }

        // Tracks without info all get id -1, so after the first such track, later ones are
        // rejected as duplicates.
        val id = t.info?.id ?: -1L

        // do not re-add the same track
        if (trackIds.contains(id)) {
            return
        }

        // The id is recorded before the segment check, so a track with no segments still blocks a
        // re-add but gets no color or entries.
        trackIds.add(id)
        val segs = t.segments
        if (segs.isEmpty()) {
            return
        }

        trackColors[id] = color

        // Paths match segments by segment index, skipped segments included: with segments of 5, 1
        // and 4 points and two paths, the first entry gets path 0 and the entry for segment 2 gets
        // none.
        val path = tpsPaths?.paths
        val pathSize = path?.size ?: 0

        val firstNew = tracks.size
        segs.forEachIndexed { index, segment ->
            val segPoints = segment.points
            if (segPoints != null && segPoints.size > 1) {
                val te = TrackEntry(id, segPoints, color)
                if (index < pathSize) {
                    te.decorationPath = path?.get(index)
                }
                tracks.add(te)
            }
        }

        // Only the entries added by this call get a decorator; earlier ones keep theirs.
        tracks.subList(firstNew, tracks.size).forEach { trackEntry ->
            val pdg = PathDecorator()
            // The decorator later calls onDecorated on the entry, which makes it fully drawn and
            // touchable.
            pdg.attach(trackEntry.points, trackEntry)
            trackEntry.decorator = pdg
        }

    }

    fun isTrackVisible(id: Long): Boolean{
        for (t in tracks){
            if (t.id == id) {
                return t.visible
            }
        }
        return false
    }


    /**
     * Only ACTION_DOWN searches, and the first decorated, visible entry in list order with its
     * first or last point in range wins. A miss leaves selectedId unchanged. UP and MOVE return
     * true only while a DOWN hit is active.
     */
    fun onTouch(e: MotionEvent): Boolean {
        if (enabled && tracks.isNotEmpty()) {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    synchronized(this) {
                        for (te in tracks) {
                            if (!te.decorated || !te.visible) continue
                            touching = hitTest(te.points.first(), e.x, e.y)
                            if (touching) {
                                selectedId = te.id
                                return true
                            } else {
                                touching = hitTest(te.points.last(), e.x, e.y)
                                if (touching) {
                                    selectedId = te.id
                                    return true
                                }
                            }
                        }
                    }
                    return false
                }

                MotionEvent.ACTION_UP -> if (touching) {
                    touching = false
                    return true
                }

                MotionEvent.ACTION_MOVE -> return touching
            }
        }

        return false
    }

    /**
     *  Removes all tracks off the map.
     */
    @Synchronized
    fun clear() {
        // hiddenIds and selectedId are kept, so a later restoreState still filters the ids from
        // the last removeTracks.
        tracks.clear()
        trackIds.clear()
        trackColors.clear()
    }

    /**
     * Removes the tracks associated with the provided ids.
     */
    @Synchronized
    fun removeTracks(ids: LongArray?) {
        if (ids == null || ids.isEmpty()) {
            return
        }

        hiddenIds.apply {
            clear()
            for (l in ids) {
                trackIds.remove(l)
                add(l)
                trackColors.remove(l)
            }
        }

        // now find entries to be removed

        val toDel = ArrayList<TrackEntry>()
        // Entries are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        if (tracks.isNotEmpty()) {
            for (te in tracks) {
                if (hiddenIds.contains(te.id)) {
                    toDel.add(te)
                }
            }
        }

        for (te in toDel) {
            tracks.remove(te)
        }
    }

    fun setShowEnd(m: Boolean) {
        showEnd = m
    }

    fun setShowStart(l: Boolean) {
        showStart = l
    }

    /**
     * Changes only the normal stroke; faded paths keep the width given at construction.
     */
    fun setLineWidth(f: Float) {
        linePaint.strokeWidth = f
    }

    /**
     * currentColor changes even for an unknown id, and trackColors is not updated, so
     * getTrackColor keeps returning the color from addTrack.
     */
    fun setTrackColor(id: Long, @ColorInt color: Int) {
        currentColor = color

        if (trackIds.contains(id)) {
            if (tracks.isNotEmpty()) {
                for (te in tracks) {
                    if (te.id == id) {
                        te.color = color
                    }
                }
            }
        }
    }

    /**
     * Set a tracks visible state.
     *
     * @param id the track id.
     * @param visible the visible state.
     */
    fun setTrackVisible(id: Long, visible: Boolean) {
        for (te in tracks) {
            if (te.id == id) {
                te.visible = visible
            }
        }
    }

    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        drawTracks(canvas, mapView, matrix)
    }

    /**
     * Draws a three-segment zigzag: on a 100 x 100 canvas m is 6.25 and padding is 25, giving
     * lines from (6.25, 93.75) to (25, 25) to (75, 75) to (93.75, 6.25).
     */
    override fun drawIndicator(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height

        val startX = w / 2f
        val startY = h / 2f

        val m = min(startX, startY) / 8
        val padding = min(w, h) / 4f

        linePaint.color = currentColor
        canvas.drawLine(m, h - m, startX - padding, startY - padding, linePaint)
        canvas.drawLine(startX - padding, startY - padding, startX + padding, startY + padding, linePaint)
        canvas.drawLine(startX + padding, startY + padding, w - m, m, linePaint)
    }

    /**
     * Ids removed in the latest removeTracks are dropped, so saved [1, 2, 3] with hiddenIds {2}
     * gives [1, 3]. If no ids remain, restoredIds keeps its previous value, and a missing array
     * resets it to null.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        val ids = savedInstanceState.getLongArray(key)
        if (ids != null) {
            if (hiddenIds.isNotEmpty()) {
                val list = arrayListOf<Long>()
                for (id in ids) {
                    if (!hiddenIds.contains(id)) {
                        list.add(id)
                    }
                }
                if (list.size > 0) {
                    restoredIds = list.toLongArray()
                }

            } else {
                restoredIds = ids
            }
        } else {
            restoredIds = null
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)

        val ids = toIdArray()
        if (ids != null) {
            outState.putLongArray(key, ids)
        }
    }

    private inner class TrackEntry(
        val id: Long,
        val points: List<AltitudePoint>,
        var color: Int,
    ) : PathDecorator.Listener {
        var visible = true

        var decorated = false

        var decorator: PathDecorator? = null

        var decorationPath: TrackPath? = null

        override fun onDecorated(pdg: PathDecorator) {
            decorated = true
            // Requests a redraw so the decorated path and icons replace the faded path.
            this@TrackLayer2.mapView?.invalidateMap()
        }
    }

}
