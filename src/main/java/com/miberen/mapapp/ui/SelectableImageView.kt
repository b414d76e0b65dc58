package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import com.miberen.mapapp.R

/**
 * The image of a list row that also shows whether the row is selected: a check mark covers the
 * image while it is checked.
 */
class SelectableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), Checkable {

    /** The image shown. */
    val imageView = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    private val checkView = ImageView(ctx).apply {
        setImageResource(R.drawable.ic_item_checked)
        visibility = GONE
    }

    private var checked = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(checkView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        checkView.visibility = if (checked) VISIBLE else GONE
    }

    override fun isChecked() = checked

    override fun toggle() = setChecked(!checked)

    fun setImageBitmap(bm: Bitmap?) = imageView.setImageBitmap(bm)

    fun setImageResource(resId: Int) = imageView.setImageResource(resId)
}
