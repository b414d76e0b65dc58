package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that shows a factor ("×4") and doubles it on each click, from 1 up to [MAX_FACTOR] and
 * then back to 1.
 */
class MultiplyButton(ctx: Context, attrs: AttributeSet?) : AppCompatButton(ctx, attrs) {

    var multiplyFactor: Int = 1
        set(value) {
            field = value
            text = "×$value"
        }

    init {
        multiplyFactor = 1
        setOnClickListener {
            multiplyFactor = if (multiplyFactor >= MAX_FACTOR) 1 else multiplyFactor * 2
        }
    }

    private companion object {
        const val MAX_FACTOR = 16
    }
}
