package search

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks up addresses in the background and hands them over on the main thread.
 */
object AddressSearch {

    /**
     * Finds the address at ([lat], [lon]) with Nominatim and calls [callback] on the main thread
     * with it, or with null when none was found or the lookup failed.
     */
    fun reverseGeocode(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
        val appCtx = ctx.applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val address = withContext(Dispatchers.IO) { NominatimReverseGeocoder(appCtx).reverseGeocode(lat, lon) }
            callback(address)
        }
    }
}
