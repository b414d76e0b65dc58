package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A vertical group of views under a title, shown or hidden as one.
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    init {
        orientation = VERTICAL
    }
}
