package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical group under a title (the layout's android:text); tapping the title expands or
 * collapses it, and the [ExpandedStateChangedListener] hears each change (the content, e.g. a
 * fragment, is added to this group when expanded).
 */
class ExpandableTitledLinearLayout(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    interface ExpandedStateChangedListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    private var expanded = false
    private var listener: ExpandedStateChangedListener? = null

    private val titleView = TextView(ctx).apply {
        val res = attrs?.getAttributeResourceValue(ANDROID_NS, "text", 0) ?: 0
        text = if (res != 0) ctx.getString(res) else attrs?.getAttributeValue(ANDROID_NS, "text")
        setPadding(0, PADDING, 0, PADDING)
        setOnClickListener { setExpanded(!expanded) }
    }

    init {
        orientation = VERTICAL
        addView(titleView)
    }

    fun setExpandedStateChangedListener(l: ExpandedStateChangedListener?) {
        listener = l
    }

    /** Expands or collapses the group; the listener hears it when the state changes. */
    fun setExpanded(expand: Boolean) {
        if (expand == expanded) return
        expanded = expand
        titleView.isSelected = expand
        listener?.onExpandedStateChanged(expand)
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        const val PADDING = 16
    }
}
