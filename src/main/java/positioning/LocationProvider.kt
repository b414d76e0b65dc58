package positioning

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AltitudeReference

/**
 * The device's position from Android's [LocationManager] (type id [TYPE_ID]): GPS, and the
 * network provider where following the position allows it. Fixes reach the [Listener] on the
 * main thread.
 */
class LocationProvider {

    /** Told of new fixes. */
    interface Listener {
        /**
         * @param lastLocation The newest fix.
         * @param locations The fixes of this update, oldest first, ending with [lastLocation].
         */
        fun onLocationsUpdated(lastLocation: Location, locations: List<Location>)
    }

    /** What the fixes are for: following the position on the map, or recording a track (GPS only). */
    enum class Mode { FollowPosition, TrackRecord }

    /**
     * @param minTimeMs The least time between fixes.
     * @param minDistance The least distance (m) between fixes.
     * @param alwaysUseNetwork Whether the network provider is asked too while GPS is on.
     */
    class UpdateConfig(val minTimeMs: Int, val minDistance: Float, val alwaysUseNetwork: Boolean)

    private var locationManager: LocationManager? = null

    private var listener: Listener? = null

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            listener?.onLocationsUpdated(location, listOf(location))
        }

        override fun onLocationChanged(locations: MutableList<Location>) {
            if (locations.isNotEmpty()) listener?.onLocationsUpdated(locations.last(), locations)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun getTypeId(): String = TYPE_ID

    /** Android reports altitudes above the WGS84 ellipsoid. */
    fun getAltitudeReference(): AltitudeReference = AltitudeReference.WGS84

    /** Whether the location permission is granted and a provider [mode] can use is on. */
    fun isAvailable(ctx: Context, mode: Mode): Boolean {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return providers(lm, mode, false).isNotEmpty()
    }

    /**
     * Sends the fixes for [mode] to [listener], replacing any earlier request. Throws a
     * SecurityException without the location permission.
     */
    fun requestUpdates(ctx: Context, listener: Listener, mode: Mode, config: UpdateConfig) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        stop()
        locationManager = lm
        this.listener = listener
        for (provider in providers(lm, mode, config.alwaysUseNetwork)) {
            lm.requestLocationUpdates(provider, config.minTimeMs.toLong(), config.minDistance, locationListener, Looper.getMainLooper())
        }
    }

    /** [requestUpdates] with a fix every second wherever the device is. */
    fun startUpdates(ctx: Context, listener: Listener, mode: Mode) {
        requestUpdates(ctx, listener, mode, UpdateConfig(DEFAULT_MIN_TIME_MS, 0f, false))
    }

    /** Ends the updates. */
    fun stop() {
        locationManager?.removeUpdates(locationListener)
        locationManager = null
        listener = null
    }

    /** The platform keeps the providers' state; the provider has none of its own to keep. */
    @Suppress("UNUSED_PARAMETER")
    fun saveState(ctx: Context) {
    }

    /**
     * The enabled providers for [mode]: GPS; when following the position also the network
     * provider, if GPS is off or [alwaysUseNetwork] is set.
     */
    private fun providers(lm: LocationManager, mode: Mode, alwaysUseNetwork: Boolean): List<String> {
        val result = ArrayList<String>()
        val gps = lm.allProviders.contains(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (gps) result.add(LocationManager.GPS_PROVIDER)
        if (mode == Mode.FollowPosition && (!gps || alwaysUseNetwork) &&
            lm.allProviders.contains(LocationManager.NETWORK_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            result.add(LocationManager.NETWORK_PROVIDER)
        }
        return result
    }

    companion object {
        /** The type id of this provider, as kept in the preference "location_provider_typeid". */
        const val TYPE_ID = "ALocationProviderALM"

        private const val DEFAULT_MIN_TIME_MS = 1000
    }
}
