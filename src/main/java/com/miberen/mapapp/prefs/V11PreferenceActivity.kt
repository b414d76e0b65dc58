package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.annotation.XmlRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.coords.AppThemeHelper

/** A settings screen with the preferences of one XML resource, stored in the default preferences. */
abstract class V11PreferenceActivity(@param:XmlRes private val preferencesResId: Int) : AppCompatActivity() {

    class PreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(requireArguments().getInt("xml"), rootKey)
            // the theme choice is followed only where the app themes itself (see BaseMapApplication)
            findPreference<Preference>("app_theme")?.isVisible = AppThemeHelper.isThemeEnabled(requireContext())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = PreferencesFragment()
            fragment.arguments = bundleOf("xml" to preferencesResId)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
