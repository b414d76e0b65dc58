package gestures

/**
 * Receives a map's gestures: one-finger pan, two-finger pinch and rotation.
 */
interface GestureListener {
    val rotationEnabled: Boolean

    fun onRotate(pivotX: Float, pivotY: Float, amount: Float): Boolean

    fun onScrollBegin(x: Float, y: Float)

    fun onScroll(distX: Float, distY: Float): Boolean

    /** The pinch ended: settle on a zoom level around (toX, toY). */
    fun animateToZoomLevel(toX: Float, toY: Float)

    fun onPanEnd(x: Float, y: Float)

    fun onScaleBegin(): Boolean

    /** [scale] around the focus, which moved by (distX, distY) since the last step. */
    fun onScale(focusX: Float, focusY: Float, scale: Float, distX: Float, distY: Float): Boolean

    fun onGestureEnd()
}
