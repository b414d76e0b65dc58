/*
 * Stacks a progress ring and a unit label in one frame, the label added second so it draws over
 * the ring.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A [ProgressValueView] ring ([valueView]) with its unit ([unitView]) below the number.
 */
class CCirculaProgressView(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {

    /**
     * Typed as View, so callers cast it to ProgressValueView to set progress or colours.
     */
    val valueView: View = ProgressValueView(ctx, null)

    val unitView: TextView = TextView(ctx)

    init {
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The unit wraps its text and sits at the bottom centre of the frame.
        addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
    }
}
