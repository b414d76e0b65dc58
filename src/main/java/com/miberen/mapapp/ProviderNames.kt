package com.miberen.mapapp

import android.location.LocationManager

/**
 * Names of the location providers for messages.
 */
object ProviderNames {

    /** "GPS", "Network", "Passive" or "Fused" for Android's providers, else [provider] as it is ("" for null). */
    fun getProviderName(provider: String?): String = when (provider) {
        LocationManager.GPS_PROVIDER -> "GPS"
        LocationManager.NETWORK_PROVIDER -> "Network"
        LocationManager.PASSIVE_PROVIDER -> "Passive"
        LocationManager.FUSED_PROVIDER -> "Fused"
        else -> provider ?: ""
    }
}
