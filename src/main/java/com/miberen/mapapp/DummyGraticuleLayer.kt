package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

import com.miberen.mapapp.layers.MapLayer

import com.miberen.mapapp.StringIds

/**
 * Graticule layer that draws nothing.
 */
class DummyGraticuleLayer(ctx: Context) : AbstractGraticuleLayer(ctx) {

    override fun getTitle(ctx: Context) = ctx.getString(StringIds.graticule_dummy)

    /**
     * This draws nothing, but the base constructor still loads all colours and paints.
     */
    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Its only a dummy - do absolutely nothing
    }
}
