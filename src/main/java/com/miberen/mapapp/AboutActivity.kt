/*
 * Shows the app's label and version, and offers two buttons: one opens the contact screen and the
 * other passes this activity to DebugInfoReporter to show the debug report.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The app's name and version, with the contact mail and the debug report. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Name and version are joined by one space; a missing version name yields an empty string.
        findViewById<TextView>(R.id.tvAppVersion).text = "${AppInfo.appName(this)} ${AppInfo.appVersion(this)}"
        findViewById<Button>(R.id.btContact).setOnClickListener {
            startActivity(Intent(this, ContactActivity::class.java))
        }
        findViewById<Button>(R.id.btDebugInfo).setOnClickListener { DebugInfoReporter.showDebugInfo(this) }
    }
}
