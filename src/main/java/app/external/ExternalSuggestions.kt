package app.external

import android.content.Context
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.model.BBox84
import search.PhotonSearchProvider

/**
 * Search-box suggestions from the app's online place service, the Photon geocoding (the service
 * behind the "online search" suggestions and the "search nearby" actions).
 */
class ExternalSuggestions private constructor(ctx: Context) {

    private val appContext = ctx.applicationContext
    private val photon = PhotonSearchProvider()

    /** The names of the places Photon finds for [txt] (a result's title is "name, street"). */
    fun suggest(txt: String): Iterable<String> =
        photon.search(appContext, txt, BBox84()).map { it.title.substringBefore(", ") }.distinct()

    companion object : SingletonHolder<ExternalSuggestions, Context>(::ExternalSuggestions) {
        /** The Photon service is always there; the caller checks the flag and the network. */
        fun isAvailable(): Boolean = true
    }
}
