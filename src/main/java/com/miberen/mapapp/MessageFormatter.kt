package com.miberen.mapapp

import android.content.Context
import androidx.core.text.HtmlCompat

/**
 * Builds message texts.
 */
object MessageFormatter {

    /** The parts joined without separator. */
    fun format(vararg parts: String): String = parts.joinToString("")

    /** The string resource [resId]. */
    fun getString(ctx: Context, resId: Int): String = ctx.getString(resId)

    /** Text with simple HTML markup (e.g. <b>) as styled text. */
    fun toSpanned(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
}
