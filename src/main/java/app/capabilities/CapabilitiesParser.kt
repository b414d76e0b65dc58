package app.capabilities

import android.content.Context
import app.parse.ParseResult

/** Reads a server's answer about features. */
interface CapabilitiesParser {
    fun parse(ctx: Context, rawResult: String): ParseResult
}
