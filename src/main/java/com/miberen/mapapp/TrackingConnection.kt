package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.coords.LogUtil

/**
 * A wrapper around a track service connection.
 */
class TrackingConnection(private val context: Context, private val observer: ServiceListener? = null) {
    /**
     * Called on every connect, including reconnects.
     */
    interface ServiceListener {
        fun onServiceReady(service: TrackingService.TrackingBinder)
    }

    private var service: TrackingService.TrackingBinder? = null
    private var isConnected = false
    private var isBound = false

    /** usual callback mechanism of a ServiceConnection. */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, remoteService: IBinder?) {
            // The cast throws unless the bound service returns a TrackingBinder. A host that
            // connects without a binder (Robolectric, with no service set up for it) is ignored.
            this@TrackingConnection.service = (remoteService ?: return) as TrackingService.TrackingBinder
            isConnected = true

            observer?.onServiceReady(getService()!!)
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            service = null
            isConnected = false
        }
    }

    /** unbinds the connection. */
    fun unbind() {
        // isBound and isConnected are cleared even if unbinding throws, so repeated calls do nothing.
        if (isBound) try {
            context.unbindService(connection)
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
        } finally {
            isBound = false
            isConnected = false
        }
    }

    init {
        // bind to the tracking service, creating it if needed.
        val service = Intent(context, TrackingService::class.java)
        // Binding starts on construction. getService returns null until onServiceConnected runs.
        context.bindService(service, connection, Context.BIND_AUTO_CREATE)
        isBound = true
    }

    fun getService(): TrackingService.TrackingBinder? = service
}
