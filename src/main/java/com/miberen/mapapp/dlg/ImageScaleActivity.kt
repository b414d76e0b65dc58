/*
 * Shows a single image in a ScalableImageView with an optional title, optionally fullscreen. The
 * image comes from intent extras, either a URL or a drawable resource id. The companion object
 * holds the fullscreen flag and a pending drawable shared by all instances; when the drawable is
 * present it is applied last.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Activity to show an image in a scalable view - optional fullscreen.
 */
class ImageScaleActivity : BaseToolbarActivity() {

    private lateinit var imgScaleView: ScalableImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before super.onCreate and setContentView, so
        // fullscreen setup runs first.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        }

        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_image_scale)

        imgScaleView = findViewById(ResourceIds.img_scale_view)

        intent.extras?.let {
            if (it.containsKey("title")) {
                supportActionBar?.title = it.getString("title")
            }
            if (it.containsKey("bmp_url")) {
                imgScaleView.setImageURL(it.getString("bmp_url")!!)
            }
            if (it.containsKey("drawableResId")) {
                // The -1 default applies only when the key is absent, and containsKey already
                // rules that out.
                imgScaleView.setImageDrawable(ContextCompat.getDrawable(this, it.getInt("drawableResId", -1)))
            }
        }

        // Applied after the extras, so it replaces any image they set.
        pendingDrawable?.let {
            imgScaleView.setImageDrawable(it)
        }
    }

    companion object {
        private var pendingDrawable: Drawable? = null
        private var fullscreen = false

    }
}
