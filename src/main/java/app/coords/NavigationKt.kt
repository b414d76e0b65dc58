package app.coords

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import geo.AltitudePoint

/**
 * Show the position of the point on a map, using GEO URI.
 *
 * @receiver the points position to display on a map.
 * @param ctx the [Context] to work with.
 */
fun AltitudePoint.showOnMap(ctx: Context) {
    try {
        val latLngStr = StringBuilder()
            .append(formatLatLng(this))
            .toString()

        // Produces a URI like "geo:48.2,16.37", which any map app may handle.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latLngStr"))
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // Failures, including no app for the URI, are logged and shown as a short toast instead of
        // thrown.
        LogUtil.logExceptionTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}


fun AltitudePoint.showStreetView(ctx: Context) {
    try {
        val latLngStr = formatLatLng(this)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=$latLngStr"))
        // Restricting to Google Maps makes startActivity throw when it is not installed; the catch
        // below handles that.
        intent.setPackage("com.google.android.apps.maps")
        ctx.startActivity(intent)
    } catch (e: Exception) {
        LogUtil.logExceptionTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Navigate to the point using Google Navigation.
 *
 * @receiver the point to navigate to.
 * @param ctx the [Context] to work with.
 */
fun AltitudePoint.navigateTo(ctx: Context) {
    try {
        val latLngStr = formatLatLng(this)
        // No package is set, so any app handling the google.navigation scheme can respond.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$latLngStr"))
        ctx.startActivity(intent)
    } catch (e: Exception) {
        LogUtil.logExceptionTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Format the geographic coordinates of the point.
 *
 * @param pt the point to format the coordinates from.
 * @return formatted latitude, longitude as a String.
 */
private fun formatLatLng(pt: AltitudePoint): String {
    // Latitude comes first, then a comma, then longitude, the order all three URIs use.
    return "${CoordFormat.formatCoordinate(pt.latitude)},${CoordFormat.formatCoordinate(pt.longitude)}"
}
