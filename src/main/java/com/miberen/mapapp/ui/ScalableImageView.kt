/*
 * Shows an image in a view drawn through one shared Matrix, fitted and centred whenever the
 * drawable or the view size changes. Pinch and drag gestures post scale and translation onto that
 * same matrix. Touches go to both detectors and are always consumed. Images can also be fetched on
 * a background thread and handed back to the main thread.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import app.coords.LogUtil
import com.miberen.mapapp.HostSettings
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * An image that fits the view and is zoomed by pinching and moved by dragging. [setImageURL]
 * loads the image from the network.
 */
class ScalableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs) {

    /**
     * Kept across gestures so each pinch and drag builds on the last. The view keeps its own copy,
     * so the matrix is assigned again after every change.
     */
    private val imageMatrix2 = Matrix()

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales about the pinch focus so the point between the fingers stays fixed on screen.
            imageMatrix2.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            imageMatrix = imageMatrix2
            return true
        }
    })

    private val dragDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector go on to report scrolls for the gesture.
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The distances are the previous position minus the current one, so they are negated
            // to move the image with the finger.
            imageMatrix2.postTranslate(-distanceX, -distanceY)
            imageMatrix = imageMatrix2
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // A new image drops any zoom and pan and is fitted again.
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    /** Shows the image at [url] once it is loaded (off the main thread); a failure leaves the view as it is. */
    fun setImageURL(url: String) {
        thread {
            try {
                val bitmap = URL(HostSettings.resolve(url)).openStream().use { BitmapFactory.decodeStream(it) }
                // decodeStream gives null for data it cannot decode. The bitmap is posted because
                // views must be changed on the main thread.
                if (bitmap != null) post { setImageBitmap(bitmap) }
            } catch (e: IOException) {
                LogUtil.logException(e)
            }
        }
    }

    /** Scales the image to fit the view, centred. */
    private fun fitImage() {
        val d = drawable ?: return
        // Waits until the view is measured and the drawable has a size, so the division below
        // never uses zero.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        // A 400×200 image in a 200×200 view gives min(0.5, 1) = 0.5, shown as 200×100 and moved
        // down by (200 − 100) / 2 = 50 to centre it.
        val scale = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        imageMatrix2.setScale(scale, scale)
        imageMatrix2.postTranslate((width - d.intrinsicWidth * scale) / 2f, (height - d.intrinsicHeight * scale) / 2f)
        imageMatrix = imageMatrix2
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        dragDetector.onTouchEvent(event)
        return true
    }
}
