package com.miberen.mapapp

import android.content.Context

/**
 * Builds message texts.
 */
object MessageFormatter {

    /** The parts joined without separator. */
    fun format(vararg parts: String): String = parts.joinToString("")

    /** The string resource [resId]. */
    fun getString(ctx: Context, resId: Int): String = ctx.getString(resId)
}
