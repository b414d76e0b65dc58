package app.coords

import android.location.Location
import com.miberen.mapapp.model.AGeoPoint

fun Location.toGeoPoint(name: String?): AGeoPoint {
    return AGeoPoint(latitude, longitude).apply {
        // The "name" extra is set only for a non-blank name; otherwise the point carries
        // coordinates alone.
        if (!name.isNullOrBlank()) putData("name", name)
    }
}

/**
 * Update the given [AGeoPoint] from [Location].
 *
 * @receiver [AGeoPoint] to update.
 * @param loc A [Location] instance to get the geographic coordinates to update the [AGeoPoint] with.
 */
fun AGeoPoint.updatePoint(loc: Location) {
    // Only latitude and longitude are taken from the location.
    set(loc.latitude, loc.longitude)
}
