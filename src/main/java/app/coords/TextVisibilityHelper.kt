package app.coords

import android.view.View
import android.widget.TextView

/**
 * Shows a text view only when it has text to show.
 */
object TextVisibilityHelper {

    /** Shows [text] in [tv]; a null or blank text hides the view instead. */
    fun setTextOrHide(tv: TextView, text: CharSequence?) {
        if (text.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.text = text
            tv.visibility = View.VISIBLE
        }
    }
}
