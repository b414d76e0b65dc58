/*
 * Builds a vertical zoom panel by inflating one of two layouts, chosen by the control type, and
 * wiring its zoom-in button, zoom-out button and level label to a single listener. The type comes
 * from the zoomControlType styled attribute in init or from later assignments, and each change of
 * type removes the current children and inflates the other layout, which refreshes the three
 * cached view references. Callers set onZoomClickListener, enable or disable each button and push
 * the level number in, while the panel itself consumes touches and reports focus only through its
 * buttons.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.AttrIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.DimenIds

/**
 * Zoom controls with zoom in and zoom out buttons and a zoom level label.
 */
class SMZoomControls(
    context: Context, attrs: AttributeSet?,
) : LinearLayout(context, attrs) {

    enum class ControlType(
        val label: String
    ) {
        Normal("normal"),
        Large("large")
    }

    var onZoomClickListener: OnZoomClickListener? = null

    private var zoomInButton: ImageButton? = null
    private var zoomOutButton: ImageButton? = null
    private var zoomLevelView: TextView? = null

    /**
     * Assigning the same type again does nothing; a different type removes the children before
     * inflating, so old and new buttons never coexist and findViewById finds the new ones.
     */
    var type: ControlType = ControlType.Normal
        set(value) {
            if (value != field) {
                removeAllViews()
                inflateControls(value)
                field = value
            }
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, AttrIds.zoomControlsStyle)
            if (a.hasValue(AttrIds.zoomControlType)) {
                val typeStr = a.getString(AttrIds.zoomControlType)

                // Only a string equal to the Large label selects Large; any other or missing
                // string keeps Normal, and assigning Large here runs the setter, which inflates
                // the large layout at once.
                ControlType.Large.takeIf { it.label == typeStr }?.let {
                    type = it
                }
            }
            a.recycle()
        }

        orientation = VERTICAL
        isFocusable = false

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        setPadding(0, 0, resources.getDimensionPixelSize(DimenIds.zoomPadding), 0)

        layoutParams = params

        // setting the type above already inflated the controls
        if (childCount == 0) {
            inflateControls(type)
        }
    }

    private fun getLayoutForType(t: ControlType): Int {
        return if (t == ControlType.Large) LayoutIds.zoomControlsLarge else LayoutIds.zoomControlsNormal
    }

    private fun inflateControls(t: ControlType) {
        val layout = getLayoutForType(t)
        inflate(context, layout, this)

        findViewById<TextView>(ResourceIds.zoomLevel).apply {
            setOnClickListener { onZoomClickListener?.onLabelClick() }
            zoomLevelView = this
        }

        findViewById<ImageButton>(ResourceIds.zoomIn).apply {
            setOnClickListener { onZoomClickListener?.onZoomIn() }
            // Returns the listener's answer, or false when no listener is set, so the long press
            // is then left unconsumed.
            setOnLongClickListener { onZoomClickListener?.onZoomLongPress() ?: false }
            zoomInButton = this
        }

        findViewById<ImageButton>(ResourceIds.zoomOut).apply {
            setOnClickListener { onZoomClickListener?.onZoomOut() }
            setOnLongClickListener { onZoomClickListener?.onZoomLongPress() ?: false }
            zoomOutButton = this
        }
    }

    override fun hasFocus(): Boolean {
        return zoomInButton?.hasFocus() == true || zoomOutButton?.hasFocus() == true
    }

    /**
     * Returning true consumes every touch on the panel's own area, so it is not passed on to
     * sibling views beneath it or to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    fun setIsZoomInEnabled(`is`: Boolean) {
        zoomInButton?.isEnabled = `is`
    }

    fun setIsZoomOutEnabled(`is`: Boolean) {
        zoomOutButton?.isEnabled = `is`
    }

    /**
     * Set the current zoom level.
     */
    fun setZoomLevel(zl: Int) {
        zoomLevelView?.text = zl.toString()
    }

    /**
     * Zoom click listener.
     */
    interface OnZoomClickListener {

        fun onLabelClick()
        fun onZoomIn()
        fun onZoomOut()
        fun onZoomLongPress(): Boolean
    }
}
