package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import utils.PhotoIntents

/**
 * Shows a photo (argument "photo_uri"). A tap goes to the activity as a
 * [TileMapPreviewFragment.PhotoListener], a long press asks it (as a [Listener]) for another photo.
 */
class PhotoFragment : Fragment() {

    /** Asked for another photo. */
    interface Listener {
        fun onPickPhotoRequested()
    }

    private var photoUri: Uri? = null
    private var imageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = (savedInstanceState?.getString("photo_uri") ?: arguments?.getString("photo_uri"))?.let { Uri.parse(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val iv = ImageView(requireContext())
        iv.id = R.id.iv_photo
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setOnClickListener { (activity as? TileMapPreviewFragment.PhotoListener)?.onPhotoClicked(iv, photoUri, null) }
        iv.setOnLongClickListener {
            (activity as? Listener)?.onPickPhotoRequested()
            true
        }
        imageView = iv
        showPhoto()
        return iv
    }

    override fun onDestroyView() {
        imageView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoUri?.let { outState.putString("photo_uri", it.toString()) }
    }

    fun getPhotoUri(): Uri? = photoUri

    /** Shows the photo at [uri] instead. */
    fun setPhotoUri(uri: Uri) {
        photoUri = uri
        showPhoto()
    }

    /** Displays the photo as [option] says: fitted, filling the view, or turned by a quarter. */
    fun applyOption(option: PhotoIntents.PhotoOption) {
        val iv = imageView ?: return
        when (option) {
            PhotoIntents.PhotoOption.FIT -> iv.scaleType = ImageView.ScaleType.FIT_CENTER
            PhotoIntents.PhotoOption.FILL -> iv.scaleType = ImageView.ScaleType.CENTER_CROP
            PhotoIntents.PhotoOption.ROTATE -> iv.rotation = (iv.rotation + 90f) % 360f
        }
    }

    private fun showPhoto() {
        val iv = imageView ?: return
        val uri = photoUri ?: return
        val size = resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        iv.setImageBitmap(PhotoIntents.loadBitmap(requireContext(), uri, size))
    }
}
