/*
 * Shows three status rows, for location permission, battery optimization and power-save mode, and
 * re-evaluates them each time the screen returns to the foreground, a dialog reports back, or a
 * permission request ends. Each row's click handler opens a dialog only while its check fails. The
 * click handlers and refresh share the three text views bound in onCreate.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.coords.BatteryOptimizer
import app.coords.DialogHelper
import app.dialog.ConfirmDialogFragment
import app.dialog.MessageDialogFragment
import app.dialog.PermissionRationaleDialog
import app.dialog.PowerSaverDialog

/**
 * Checks what can stop location recording in the background: the location permission, battery
 * optimization and power-save mode. A row that needs action opens the dialog that explains it;
 * the rows are checked again when the screen shows and after each dialog or permission request.
 */
class SystemCheckActivity : AppCompatActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Bound in onCreate, which runs before onResume or any click can reach them.
     */
    private lateinit var tvLocation: TextView
    private lateinit var tvBattery: TextView
    private lateinit var tvPowerSave: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_check)
        tvLocation = findViewById(R.id.tvCheckLocation)
        tvBattery = findViewById(R.id.tvCheckBattery)
        tvPowerSave = findViewById(R.id.tvCheckPowerSave)

        // A click on a row that already passes does nothing; the rationale dialog gets the
        // permission and REQ_LOCATION as its arguments.
        tvLocation.setOnClickListener {
            if (!hasLocationPermission()) {
                val dlg = PermissionRationaleDialog()
                dlg.arguments = bundleOf("permission" to LOCATION, "reqCode" to REQ_LOCATION)
                DialogHelper.showDialogFragment(this, dlg)
            }
        }
        tvBattery.setOnClickListener {
            if (BatteryOptimizer.isBatteryOptimized(this)) DialogHelper.showDialogFragment(this, MessageDialogFragment())
        }
        tvPowerSave.setOnClickListener {
            if (PowerSaverDialog.isPowerSaveMode(this)) DialogHelper.showDialogFragment(this, PowerSaverDialog())
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here also picks up changes made in system settings while the user was away
        // from this screen.
        refresh()
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun refresh() {
        showCheck(tvLocation, R.string.checkLocation, hasLocationPermission())
        // These two checks are inverted, so a row passes only when optimization or power-save mode
        // is off.
        showCheck(tvBattery, R.string.checkBattery, !BatteryOptimizer.isBatteryOptimized(this))
        showCheck(tvPowerSave, R.string.checkPowerSave, !PowerSaverDialog.isPowerSaveMode(this))
    }

    private fun showCheck(tv: TextView, labelResId: Int, ok: Boolean) {
        // The row label is formatted with the pass or fix word as its argument, and the text
        // colour follows the same outcome.
        tv.text = getString(labelResId, getString(if (ok) R.string.checkOk else R.string.checkFix))
        tv.setTextColor(ContextCompat.getColor(this, if (ok) R.color.check_ok else R.color.check_fix))
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // Any dialog result triggers a refresh, whatever actionCode it carries.
        refresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refreshes for every request code, not only REQ_LOCATION.
        refresh()
    }

    companion object {
        private const val LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
        private const val REQ_LOCATION = 4711
    }
}
