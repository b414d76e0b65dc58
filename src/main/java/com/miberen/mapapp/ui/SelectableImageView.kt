package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import com.miberen.mapapp.R

/**
 * An image with a mark over it while it is checked (the row is selected).
 */
class SelectableImageView(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs), Checkable {

    private val image = ImageView(ctx)
    private val mark = View(ctx).apply {
        setBackgroundResource(R.drawable.ic_selected)
        visibility = GONE
    }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val size = (resources.displayMetrics.density * 20).toInt()
        addView(mark, LayoutParams(size, size, Gravity.END or Gravity.BOTTOM))
    }

    fun getImageView(): ImageView = image

    fun setImageBitmap(bmp: Bitmap) {
        image.setImageBitmap(bmp)
    }

    override fun setChecked(checked: Boolean) {
        mark.visibility = if (checked) VISIBLE else GONE
    }

    override fun isChecked() = mark.visibility == VISIBLE

    override fun toggle() {
        isChecked = !isChecked
    }
}
