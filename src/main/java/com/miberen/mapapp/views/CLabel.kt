package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.coords.DistanceFormatter

/**
 * A value under its label (the android:text of the layout); [valueView] is an
 * [AdjustingTextView].
 */
open class CLabel(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    val valueView: View = AdjustingTextView(ctx, null)

    init {
        orientation = VERTICAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        addView(TextView(ctx).apply { text = a.getText(0) })
        a.recycle()
        addView(valueView)
    }

    /** Shows [value] with its unit. */
    fun setValue(value: DistanceFormatter) {
        (valueView as TextView).text = value.format(context)
    }
}
