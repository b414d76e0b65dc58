package app.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Show an Image as a dialog. This fragment only verifies if the necessary parameters are set in the bundle and displays
 * the image.
 *
 * Required arguments are: either one of these is used to display the image:
 *
 * *"bmp": Bundle contains a Bitmap object
 * *"bmp_url": Bundle contains a url to the images location
 *
 * Optional arguments:
 *
 * *"title": the title used by the dialog
 * *"no.title": set to true if the title should NOT be displayed
 * *"bg.color": use that as the background color behind the image
 *
 * @see DialogFragment
 */
class ImageDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments are mandatory. Without them the view cannot be built.
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        // This must run before the dialog content is set, and onCreateView runs before that.
        if (args.containsKey("no.title") && args.getBoolean("no.title")) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // A missing "title" key falls back to the default image title. A key present with a null
        // value passes null.
        if (! args.containsKey("title")) {
            dialog?.setTitle(getString(ResourceIdsF.image))
        } else {
            dialog?.setTitle(args.getString("title"))
        }

        val bmp = args.getParcelable<Bitmap>("bmp")

        val ctx = requireContext()
        val layout = LinearLayout(activity)

        if (args.containsKey("bg.color")) {
            layout.setBackgroundColor(args.getInt("bg.color"))
        }

        val iv = ScalableImageView(ctx)

        // "bmp" takes precedence over "bmp_url". If "bmp" is present, its value must be a non-null
        // Bitmap. With neither key, an empty layout is returned.
        if (args.containsKey("bmp")) {
            iv.setImageBitmap(bmp)
            // The height is four times the bitmap height but never below imageMinHeight. For
            // example, a 100 px bitmap gives 400 px unless the minimum dimension is larger.
            val height = Math.max(bmp!!.height * 4, resources.getDimension(DimenIds.imageMinHeight).toInt())
            layout.addView(iv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height
            ))
        } else if (args.containsKey("bmp_url")) {
            val llogl = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = llogl

            layout.addView(iv, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ))

            iv.setImageURL(args.getString("bmp_url")!!)
        }

        return layout
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume and sets the window layout to MATCH_PARENT in both directions.
        val dw = dialog?.window
        dw?.run {
            this.attributes?.let { lp ->
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                this.attributes = lp
            }
        }
    }

    companion object {}
}
