package app.coords

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

/**
 * The app's theme (preference "app_theme": light, dark or the system's setting) as night mode.
 */
object AppThemeHelper {

    /** A day/night choice needs the system's dark theme (Android 10) to follow. */
    fun isThemeEnabled(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun applyTheme(prefs: SharedPreferences) {
        AppCompatDelegate.setDefaultNightMode(
            when (prefs.getString("app_theme", "system")) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
