package app.coords

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The compass: magnetic heading from the accelerometer and the magnetometer, handed to
 * [OrientationListener]s. The sensors run only while a listener is added.
 */
class LocationManagerWrapper(context: Context) {

    /**
     * Told on the main thread of each compass reading and of changes in its accuracy.
     */
    interface OrientationListener {
        /**
         * @param orientationDeg The magnetic heading, degrees clockwise from north in [0, 360).
         * @param accuracy The magnetometer's SensorManager.SENSOR_STATUS_* accuracy.
         */
        fun onOrientationChanged(orientationDeg: Float, accuracy: Int)

        /** The magnetometer's accuracy changed (a SensorManager.SENSOR_STATUS_* value). */
        fun onAccuracyChanged(accuracy: Int)
    }

    private companion object {
        /** Share of a new reading in the smoothed vectors. */
        const val SMOOTHING = 0.2f
    }

    private val sensorManager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val listeners = CopyOnWriteArrayList<OrientationListener>()

    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    /** Adds [listener]; the first one starts the sensors. Without a compass nothing is reported. */
    @Synchronized
    fun addListener(listener: OrientationListener) {
        if (listeners.addIfAbsent(listener) && listeners.size == 1 && accelerometer != null && magnetometer != null) {
            hasGravity = false
            hasGeomagnetic = false
            sensorManager!!.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /** Removes [listener]; the last one stops the sensors. */
    @Synchronized
    fun removeListener(listener: OrientationListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) sensorManager?.unregisterListener(sensorListener)
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> hasGravity = smooth(gravity, event.values, hasGravity)
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    hasGeomagnetic = smooth(geomagnetic, event.values, hasGeomagnetic)
                    accuracy = event.accuracy
                }
                else -> return
            }
            if (!hasGravity || !hasGeomagnetic) return
            // False in free fall or near a strong magnet, where no heading can be had.
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return
            SensorManager.getOrientation(rotation, orientation)
            val heading = ((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat()
            for (l in listeners) l.onOrientationChanged(heading, accuracy)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            if (sensor.type != Sensor.TYPE_MAGNETIC_FIELD) return
            this@LocationManagerWrapper.accuracy = accuracy
            for (l in listeners) l.onAccuracyChanged(accuracy)
        }
    }

    /** Low-pass filters [values] into [target]; the first reading is taken as it is. */
    private fun smooth(target: FloatArray, values: FloatArray, started: Boolean): Boolean {
        for (i in 0..2) target[i] = if (started) target[i] + SMOOTHING * (values[i] - target[i]) else values[i]
        return true
    }
}
