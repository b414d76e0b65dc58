package com.miberen.mapapp

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import utils.PhotoIntents

/**
 * Shows a photo on the whole screen. Extras: "photo_uri", "title", and "thumb_fpath" (a small
 * version, shown while the photo is read).
 */
class ViewPhotoActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title")

        val iv = findViewById<ImageView>(R.id.iv_photo)
        intent.getStringExtra("thumb_fpath")?.let { iv.setImageBitmap(BitmapFactory.decodeFile(it)) }
        intent.getStringExtra("photo_uri")?.let { uri ->
            val size = resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
            PhotoIntents.loadBitmap(this, Uri.parse(uri), size)?.let { iv.setImageBitmap(it) }
        }
    }
}
