/*
 * Opens the app's secondary screens under Robolectric and checks their texts, dialogs and the
 * intents they start. These screens are consent status, system check, about, contact and marker
 * settings. Dialogs are read through ShadowAlertDialog after idling the main looper, since they
 * are shown by posted work. Navigation is followed by taking a screen's next started intent from
 * its shadow and building the next activity from it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.dialog.SystemCheckDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.prefs.V11AppPreferenceActivity
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The alert dialog shown most recently in the process, cast to the framework AlertDialog
     * class.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun consentScreenShowsTheStandInStatusAndItsForm() {
        // started from the app's settings, with the app's id
        val settings = Robolectric.buildActivity(V11AppPreferenceActivity::class.java).setup().get()
        (settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat).findPreference<Preference>("ads_consent")!!.performClick()
        // Builds the consent screen from the intent the settings screen started, so it gets the
        // extras the preference put there.
        val act = Robolectric.buildActivity(ConsentStatusActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val state = act.findViewById<TextView>(R.id.stateView)
        assertEquals("Unknown", state.text.toString())
        assertEquals("isRequestLocationInEeaOrUnknown: true", act.findViewById<TextView>(R.id.locationView).text.toString())

        act.findViewById<Button>(R.id.btnView).performClick()
        ShadowLooper.idleMainLooper()
        val form = latestDialog()
        // The form offers three choices; picking the second must change the state text.
        assertEquals(3, form.listView.adapter.count)
        shadowOf(form).clickOnItem(1)
        assertEquals("Non Personalized", state.text.toString())
    }

    @Test
    fun systemCheckExplainsWhatNeedsAction() {
        val act = Robolectric.buildActivity(SystemCheckActivity::class.java).setup().get()
        val battery = act.findViewById<TextView>(R.id.tvCheckBattery)
        assertEquals("Battery optimization: needs action, tap here", battery.text.toString())

        // where the direct request is enabled, the button offers to turn optimization off
        battery.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Turn off optimization", latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())

        act.findViewById<TextView>(R.id.tvCheckLocation).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Location access", shadowOf(latestDialog()).title.toString())
    }

    @Test
    fun systemCheckPromptOpensTheCheck() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Shows the prompt directly on the about screen's fragment manager; its positive button
        // must start the system check.
        SystemCheckDialog().show(about.supportFragmentManager, null)
        ShadowLooper.idleMainLooper()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(SystemCheckActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutOffersContactAndDebugInfo() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<Button>(R.id.btDebugInfo).performClick()
        ShadowLooper.idleMainLooper()
        // Message of the debug info dialog; the report is passed as the assertion message so a
        // failure prints it.
        val report = shadowOf(latestDialog()).message.toString()
        assertTrue(report, report.contains("Target Market: Google"))
        assertTrue(report, report.contains("FEATURE_UNLIMITED_WAYPOINTS: false"))

        about.findViewById<Button>(R.id.btContact).performClick()
        val contact = shadowOf(about).nextStartedActivity
        // Only create() is run; the contact screen must have started the mail intent and be
        // finishing by then.
        val controller = Robolectric.buildActivity(ContactActivity::class.java, contact).create()
        val mail = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The whole mailto URI is compared, so any change to recipient, app label or version
        // format breaks this.
        assertEquals("mailto:android@contact.example?subject=Map Map (1.0)", mail.data.toString())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun markerSettingsEditTheSheetPreferences() {
        val act = Robolectric.buildActivity(V11MapMarkerPreferenceActivity::class.java).setup().get()
        val fragment = act.supportFragmentManager.fragments.single() as androidx.preference.PreferenceFragmentCompat
        // mrkr_bear starts checked; the click must write false to the default shared preferences.
        // It is read back with default true, so an unwritten key also fails.
        val bearing = fragment.findPreference<androidx.preference.CheckBoxPreference>("mrkr_bear")!!
        assertTrue(bearing.isChecked)
        bearing.performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mrkr_bear", true))
    }
}
