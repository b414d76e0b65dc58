package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.coords.CoordFormat
import app.coords.LogUtil
import geo.AltitudePoint

/**
 * Starts a navigation app on directions from [point]; the destination is chosen there.
 */
fun navigateFromHere(point: AltitudePoint, ctx: Context) {
    try {
        val origin = "${CoordFormat.formatCoordinate(point.latitude)},${CoordFormat.formatCoordinate(point.longitude)}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=$origin"))
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // as with the other navigation intents: no app for it gives a short toast
        LogUtil.logExceptionTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Starts a navigation app on directions to this point, from where the device is.
 */
fun AltitudePoint.startNavigation(ctx: Context) {
    try {
        val destination = "${CoordFormat.formatCoordinate(latitude)},${CoordFormat.formatCoordinate(longitude)}"
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$destination")))
    } catch (e: Exception) {
        LogUtil.logExceptionTagged(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
