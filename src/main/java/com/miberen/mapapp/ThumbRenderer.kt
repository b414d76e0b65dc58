package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

/**
 * Makes thumbnails of map tiles.
 */
object ThumbRenderer {

    enum class Shape {
        /** A disc cut from the middle of the image. */
        Circular
    }

    /** [src] scaled to [size] x [size] px in [shape]. */
    fun render(src: Bitmap, shape: Shape, size: Int): Bitmap {
        val scaled = Bitmap.createScaledBitmap(src, size, size, true)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        when (shape) {
            Shape.Circular -> Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        }
        return out
    }
}
