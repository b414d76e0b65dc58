package app.coords

import android.content.Context
import android.location.Location
import android.location.altitude.AltitudeConverter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi

/**
 * Geoid heights, to turn WGS84 ellipsoid altitudes into altitudes above mean sea level, from the
 * platform's geoid model (Android 14, API 34, and newer; older versions fail to initialise). The
 * model loads on a worker thread; [callback] then gets the result on the main thread.
 */
class AltitudeModel(context: Context, callback: (InitResult) -> Unit) {

    /** How loading the model went. */
    class InitResult(val error: Throwable?) {
        fun isSuccess() = error == null
    }

    private val appContext = context.applicationContext

    @Volatile
    private var geoid: Geoid? = null

    @Volatile
    private var initResult: InitResult? = null

    init {
        Thread({
            val result = try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    throw UnsupportedOperationException("No geoid model before API 34")
                }
                // The first lookup loads the model and fails if it cannot.
                geoid = Geoid(appContext).apply { height(0.0, 0.0) }
                InitResult(null)
            } catch (e: Exception) {
                LogUtil.logException(e)
                InitResult(e)
            }
            initResult = result
            Handler(Looper.getMainLooper()).post { callback(result) }
        }, "AltitudeModel").start()
    }

    /** The result of loading the model; null while it still loads. */
    fun getInitResult(): InitResult? = initResult

    /**
     * The height of the geoid (mean sea level) above the WGS84 ellipsoid at a position, in metres;
     * 0.0 while the model is not loaded. Reads files: call it off the main thread.
     */
    fun getGeoidHeight(lat: Double, lon: Double): Double = try {
        geoid?.height(lat, lon) ?: 0.0
    } catch (e: Exception) {
        LogUtil.logException(e)
        0.0
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private class Geoid(private val context: Context) {
        private val converter = AltitudeConverter()
        private val probe = Location("geoid")

        /** The converter gives the sea-level altitude of a point at ellipsoid height 0: minus the geoid height. */
        @Synchronized
        fun height(lat: Double, lon: Double): Double {
            probe.reset()
            probe.latitude = lat
            probe.longitude = lon
            probe.altitude = 0.0
            converter.addMslAltitudeToLocation(context, probe)
            return -probe.mslAltitudeMeters
        }
    }
}
