package app.capabilities

import android.content.Context
import app.parse.ParseResult

/**
 * Just return the result String wrapped in a ParseResult, without parsing it.
 */
class RawCapabilitiesParser : CapabilitiesParser {

    /**
     * Performs no validation, so any input, even malformed, passes through unchanged.
     */
    override fun parse(ctx: Context, rawResult: String): ParseResult {
        return ParseResult(rawResult)
    }

}
