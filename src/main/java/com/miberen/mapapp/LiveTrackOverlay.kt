package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

/**
 * The track being recorded as breadcrumbs: a dot at each fix, [lineWidth] pixels across
 * ([DOT_SIZE_DP] scaled by the display [density] at first).
 */
class LiveTrackOverlay(ctx: Context, color: Int, density: Float, startIcon: MapIconDrawer.MapIcon2) :
    LiveTrackLayer(ctx, color, startIcon) {

    override var lineWidth: Float = DOT_SIZE_DP * density

    override fun drawSegment(c: Canvas, pixels: FloatArray, count: Int) {
        paint.style = Paint.Style.FILL
        for (i in 0 until count) c.drawCircle(pixels[2 * i], pixels[2 * i + 1], lineWidth / 2, paint)
    }

    private companion object {
        const val DOT_SIZE_DP = 4f
    }
}
