/*
 * Hands a pre-addressed email to the user's mail client and closes at once, whether or not a
 * client opened. The subject holds the app name followed by the name and version from
 * buildContactInfo.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.StringIds
import app.coords.LogUtil

/**
 * Activity to compose an EMail in the default client.
 */
class ContactActivity : Activity() {

    /**
     * For an app named Maps at version 2.1 this gives "Maps (2.1)".
     */
    private fun buildContactInfo() = "${AppInfo.appName(this)} (${AppInfo.appVersion(this)})"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val sendTo = Intent(Intent.ACTION_SENDTO)
            val uriText = ("mailto:android@contact.example?subject=" + getString(StringIds.app_name) + " " + buildContactInfo())
            val uri = Uri.parse(uriText)
            sendTo.data = uri
            startActivity(sendTo)
        } catch (ex: Exception) {
            Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_SHORT).show()
            LogUtil.logException(ex)
        } finally {
            // Runs on success and failure alike, so this activity never stays on screen.
            finish()
        }
    }
}
