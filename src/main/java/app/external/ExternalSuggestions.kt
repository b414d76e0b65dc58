package app.external

import android.content.Context
import com.miberen.mapapp.SingletonHolder

/**
 * Search-box suggestions from the app's external online place service (the service behind the
 * "online search" suggestions and the "search nearby" actions). The code names no such service
 * (no host, no API), so none is available in this build and there are no suggestions.
 */
class ExternalSuggestions private constructor(ctx: Context) {

    /** The suggested search terms for [txt]; none without the service. */
    fun suggest(txt: String): Iterable<String> = emptyList()

    companion object : SingletonHolder<ExternalSuggestions, Context>(::ExternalSuggestions) {
        /** Whether the external service can be used: never in this build (see the class). */
        fun isAvailable(): Boolean = false
    }
}
