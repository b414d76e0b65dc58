package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * A colour picked from a list (entry values "#aarrggbb"), kept as the Int colour that the map's
 * layers read (OverlayManager, PrefsHelper). Until one is picked, the layer's own colour holds.
 */
class ColorListPreference(ctx: Context, attrs: AttributeSet?) : ListPreference(ctx, attrs) {

    override fun persistString(value: String?): Boolean = value != null && persistInt(Color.parseColor(value))

    override fun getPersistedString(defaultReturnValue: String?): String? =
        if (sharedPreferences?.contains(key) == true) String.format("#%08x", getPersistedInt(0)) else defaultReturnValue
}
