package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A [CLabel] whose value has two lines.
 */
class MultilineCLabel(ctx: Context, attrs: AttributeSet?) : CLabel(ctx, attrs) {

    init {
        (valueView as TextView).maxLines = 2
    }
}
