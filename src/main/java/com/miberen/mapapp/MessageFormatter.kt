package com.miberen.mapapp

import androidx.core.text.HtmlCompat

/**
 * Message texts with simple HTML markup (e.g. <b>) as styled text.
 */
object MessageFormatter {

    fun format(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
}
