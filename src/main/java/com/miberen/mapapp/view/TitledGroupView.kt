/*
 * The title view is added in the constructor, so children inflated from XML are added after it and
 * appear below.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical group of views under a title (the layout's android:text).
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    init {
        orientation = VERTICAL
        addView(TextView(ctx).apply {
            // A string resource reference is used first; otherwise the literal attribute value,
            // and with no text attribute the title stays empty.
            val res = attrs?.getAttributeResourceValue(ANDROID_NS, "text", 0) ?: 0
            text = if (res != 0) ctx.getString(res) else attrs?.getAttributeValue(ANDROID_NS, "text")
        })
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
