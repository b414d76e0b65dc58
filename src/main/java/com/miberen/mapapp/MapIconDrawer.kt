package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import geom.PixelPoint

/**
 * The icons drawn on the map: the waypoint icons, chosen by a waypoint's index, and the named
 * icons of [MapIcon2] (track start and end …).
 */
class MapIconDrawer(ctx: Context) {

    /** The named icons. */
    enum class MapIcon2 {
        TrackStart,
        TrackEnd,
        WaypointGreen
    }

    /**
     * An icon: [iconId] is its index among the waypoint icons (or its [MapIcon2] ordinal),
     * [iconResId] its drawable; (pivotX, pivotY), as fractions of its size, is the point placed on
     * the map position, and [labelGap] the space between the icon and a label below it.
     */
    class MapIcon(
        val iconId: Int,
        val iconResId: Int,
        private val drawable: Drawable,
        val width: Float,
        val height: Float,
        val pivotX: Float,
        val pivotY: Float,
        val labelGap: Float
    ) {
        /** Draws the icon with its pivot at ([x], [y]), scaled by [scale]. */
        fun draw(c: Canvas, x: Float, y: Float, scale: Float = 1f) {
            val w = width * scale
            val h = height * scale
            val left = x - w * pivotX
            val top = y - h * pivotY
            drawable.setBounds(left.toInt(), top.toInt(), (left + w).toInt(), (top + h).toInt())
            drawable.draw(c)
        }

        fun draw(c: Canvas, p: PixelPoint) = draw(c, p.x, p.y)
    }

    private val appContext = ctx.applicationContext
    private val labelGap = ctx.resources.getDimension(DimenIds.icon_label_gap)

    /** The waypoint icons, by index. */
    val waypointIcons: List<MapIcon> by lazy {
        val ids = appContext.resources.obtainTypedArray(ArrayIds.waypointIcons)
        try {
            (0 until ids.length()).map { i -> createIcon(i, ids.getResourceId(i, 0)) }
        } finally {
            ids.recycle()
        }
    }

    private val namedIcons = HashMap<MapIcon2, MapIcon>()

    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, ColorIds.iconSelected)
        strokeWidth = ctx.resources.getDimension(DimenIds.icon_selection_width)
    }

    private fun createIcon(id: Int, resId: Int): MapIcon {
        val d = ContextCompat.getDrawable(appContext, resId)!!
        return MapIcon(id, resId, d, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat(), 0.5f, 0.5f, labelGap)
    }

    /** The waypoint icon for [index], or null when there is none. */
    fun getIcon(index: Int): MapIcon? = waypointIcons.getOrNull(index)

    fun getIcon(icon: MapIcon2): MapIcon? = synchronized(namedIcons) {
        namedIcons.getOrPut(icon) {
            createIcon(
                icon.ordinal, when (icon) {
                    MapIcon2.TrackStart -> DrawableIds.trackStart
                    MapIcon2.TrackEnd -> DrawableIds.trackEnd
                    MapIcon2.WaypointGreen -> DrawableIds.waypointGreen
                }
            )
        }
    }

    /**
     * Draws the waypoint icon for [index] at ([x], [y]), scaled by [scale]; a [selected] icon is
     * drawn larger, in a ring.
     */
    fun draw(c: Canvas, index: Int, x: Float, y: Float, scale: Float, selected: Boolean) {
        val icon = getIcon(index) ?: return
        if (selected) {
            val s = scale * SELECTED_SCALE
            icon.draw(c, x, y, s)
            val cx = x + icon.width * s * (0.5f - icon.pivotX)
            val cy = y + icon.height * s * (0.5f - icon.pivotY)
            c.drawCircle(cx, cy, maxOf(icon.width, icon.height) * s / 2f + selectionPaint.strokeWidth, selectionPaint)
        } else {
            icon.draw(c, x, y, scale)
        }
    }

    /** Draws [icon] at ([x], [y]). */
    fun draw(c: Canvas, icon: MapIcon2, x: Float, y: Float) {
        getIcon(icon)?.draw(c, x, y)
    }

    private companion object {
        const val SELECTED_SCALE = 1.25f
    }
}
