package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.miberen.mapapp.layers.MapLayer
import gestures.GestureListener
import util.DrawState
import app.coords.GridMath
import util.MatrixInterpolation
import kotlin.math.log2

class ScreenTileMapView2(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val layerComparator = compareBy<MapLayer> { it.zIndex() }

    private val drawState by lazy { DrawState.State() }

    private val mapMatrixInterpolation by lazy { MatrixInterpolation() }

    private val tileMatrix by lazy { Matrix() }

    private val zoomAnimDstMatrix by lazy { Matrix() }

    /**
     * Applies pinch, scroll and rotation directly to tileMatrix. At the end of a pinch it settles
     * on a whole zoom level.
     */
    inner class ZoomGestureListener : GestureListener {
        private var scaleFactor: Float = 1.0f
        var animateZoom: Boolean = false

        private var zoomDelta: Int = 0
        private var targetZoom: Int = 0

        override val rotationEnabled: Boolean
            get() = true

        override fun onRotate(pivotX: Float, pivotY: Float, amount: Float): Boolean {
            if (!isDrawEnabledStatic) {
                return false
            }
            // Every change to tileMatrix is made under its lock.
            synchronized(tileMatrix) {
                tileMatrix.postRotate(amount, pivotX, pivotY)
                mapRotation += amount
            }

            invalidate()
            // The callback receives the negated rotation.
            viewCallback?.onRotation(-mapRotation)

            return true
        }

        override fun onScrollBegin(x: Float, y: Float) {
            viewCallback?.onScrollBegin(x, y)
        }

        override fun onScroll(distX: Float, distY: Float): Boolean {
            synchronized(tileMatrix) {
                tileMatrix.postTranslate(distX, distY)
            }

            invalidate()
            return true
        }

        override fun animateToZoomLevel(toX: Float, toY: Float) {
            if (layer == null) {
                return
            }
            // A new snap is ignored while a zoom is already running.
            if (isZooming) {
                return
            }
            if (animateZoom) {
                tileMatrix.getValues(matrixValues)
                // Each doubling of the pinch scale is one zoom level, e.g. scaleFactor 4 gives
                // log2 2 and zoomDelta 2.
                val log2Scale = log2(scaleFactor.toDouble()).toFloat()
                zoomDelta = GridMath.round(log2Scale.toDouble(), 0).toInt()
                targetZoom = zoomLevel + zoomDelta
                // keep the target zoom level within the range of the layer
                if (targetZoom < layer!!.minZoomLevel) {
                    targetZoom = layer!!.minZoomLevel
                    zoomDelta = targetZoom - zoomLevel
                } else if (targetZoom > layer!!.maxZoomLevel) {
                    targetZoom = layer!!.maxZoomLevel
                    zoomDelta = targetZoom - zoomLevel
                }

                // With no level change, targetScale is 1 / scaleFactor, which undoes the pinch
                // completely.
                val remainingScale = if (zoomDelta == 0) {
                    scaleFactor
                } else {
                    // The scale left over after the whole levels. Example: scaleFactor 4 with the
                    // delta clamped to 1 gives 1 + 2 - 1 = 2, so targetScale is 0.5.
                    1.0f + log2Scale - zoomDelta.toFloat()
                }

                val targetScale = 1.0f / remainingScale
                zoomAnimDstMatrix.reset()
                synchronized(zoomAnimDstMatrix) {
                    zoomAnimDstMatrix.set(tileMatrix)
                    zoomAnimDstMatrix.postScale(targetScale, targetScale, toX, toY)
                }

                val matrixInterpolation = MatrixInterpolation(tileMatrix, zoomAnimDstMatrix)
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.duration = 350L
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The geo point under the center must be read from the animated matrix
                        // before the matrix is rebuilt. It is then restored as the map center.
                        pixelToGeo(viewCenterX, centerY, tempGeoPoint)
                        synchronized(tileMatrix) {
                            val scale = baseScale * overZoomFactor
                            tileMatrix.setScale(scale, scale, viewCenterX, centerY)
                            tileMatrix.postRotate(mapRotation, viewCenterX, centerY)
                        }

                        setMapCenter(tempGeoPoint)
                        zoomLevel += zoomDelta
                        animatingRotation = false
                        animateZoom = isZoomingStatic
                        invalidate()
                        // Listeners are told only when the level actually changed.
                        if (zoomDelta != 0 && viewCallback != null) {
                            viewCallback!!.onZoomChanged(zoomLevel)
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                // Each frame writes the interpolated values into tileMatrix through the shared
                // matrixValues buffer.
                animator.addUpdateListener { animation ->
                    val animatedValue = animation.animatedValue
                    matrixInterpolation.interpolate(animatedValue as Float, matrixValues)
                    synchronized(tileMatrix) {
                        tileMatrix.setValues(matrixValues)
                    }

                    invalidate()
                }
                animator.start()
            } else {
                // Without an animation, the matrix snaps straight back to the base scale and keeps
                // the same center.
                pixelToGeo(viewCenterX, centerY, tempGeoPoint)
                synchronized(tileMatrix) {
                    val scale = baseScale * overZoomFactor
                    tileMatrix.setScale(scale, scale, viewCenterX, centerY)
                    tileMatrix.postRotate(mapRotation, viewCenterX, centerY)
                }

                setMapCenter(tempGeoPoint)
                invalidate()
            }
        }

        override fun onPanEnd(x: Float, y: Float) {
        }

        override fun onScaleBegin(): Boolean {
            // scaleFactor is reset at each new pinch so it accumulates only this gesture.
            scaleFactor = 1.0f
            animateZoom = true
            animatingRotation = true
            return true
        }

        override fun onScale(focusX: Float, focusY: Float, scale: Float, distX: Float, distY: Float): Boolean {
            // The product of all scale steps in this pinch, e.g. 1.1 then 1.2 gives 1.32.
            scaleFactor *= scale
            synchronized(tileMatrix) {
                tileMatrix.postTranslate(distX, distY)
                tileMatrix.postScale(scale, scale, focusX, focusY)
            }

            invalidate()
            return true
        }

        override fun onGestureEnd() {
        }
    }
}
