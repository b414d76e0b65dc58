/*
 * Wraps one of three grid layers and lets the grid kind change at run time without losing its
 * styling. Label size, line colour and line width are kept in this wrapper's own fields and pushed
 * into the current grid; drawing and the title go straight to that grid.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.layers.MapLayer

/**
 * The coordinate grid of the map, of the type chosen in the preferences (lat/lon graticule or
 * UTM grid), with its label size, line colour and line width.
 */
class GridOverlay(private val ctx: Context, type: PrefsHelper.GridType) : MapLayer() {

    /**
     * Must be declared before labelSize and lineColor, whose initial values are read from this
     * grid.
     */
    private var grid = create(type)

    var type = type
        set(value) {
            field = value
            grid = create(value)
            // Assigning each style property to itself reruns its setter, which copies the kept
            // value onto the new grid instead of leaving that grid's own defaults.
            labelSize = labelSize
            lineColor = lineColor
            lineWidth = lineWidth
        }

    var labelSize: Float = grid.textSize
        set(value) {
            field = value
            grid.textSize = value
        }

    var lineColor: Int = grid.lineColor
        set(value) {
            field = value
            grid.setLineColor(value)
        }

    var lineWidth: Float = 1f
        set(value) {
            field = value
            grid.setLineWidth(value)
        }

    private fun create(type: PrefsHelper.GridType): AbstractGraticuleLayer = when (type) {
        PrefsHelper.GridType.LATLON -> GraticuleLayer(ctx)
        PrefsHelper.GridType.UTM -> UtmGridLayer(ctx)
        PrefsHelper.GridType.NONE -> DummyGraticuleLayer(ctx)
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) =
        grid.draw(c, mapView, drawTarget, matrix)

    override fun getTitle(ctx: Context) = grid.getTitle(ctx)
}
