package app.coords

import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Fills text views.
 */
object TextViewHelper {

    /**
     * Shows [text] in [tv], or [fallback] when the text is null. With [fromHtml] the text is read
     * as HTML markup.
     */
    fun setText(tv: TextView, text: String?, fallback: String, fromHtml: Boolean) {
        tv.text = when {
            text == null -> fallback
            fromHtml -> HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            else -> text
        }
    }
}
