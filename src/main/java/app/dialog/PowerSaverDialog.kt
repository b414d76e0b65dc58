/*
 * Shows an alert about power save mode that can send the user to the system battery-usage screen
 * or let them postpone. The neutral button appears only when some activity resolves
 * ACTION_POWER_USAGE_SUMMARY. The positive button reports REQ_DISMISS_CLICKED with null data to a
 * hosting activity that implements ConfirmDialogFragment.ConfirmDialogListener, then dismisses.
 * The companion check reads the current mode straight from PowerManager.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import androidx.fragment.app.DialogFragment
import res.CommonStrings
import app.coords.LogUtil
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.AppStrings

class PowerSaverDialog : DialogFragment() {

    companion object {
        const val REQ_DISMISS_CLICKED = 23169

        /**
         * Check if "power save" mode is enabled.
         */
        fun isPowerSaveMode(ctx: Context): Boolean {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isPowerSaveMode
        }
    }

    /**
     * Returns false when the fragment has no context, because the whole null-safe chain then
     * yields null, which compares equal to null.
     */
    private fun isPowerUsageSummaryAvailable(): Boolean {
        return context?.packageManager
            ?.resolveActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY), 0) != null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)

        builder.setMessage(AppStrings.msgPowerSaveMode)

        if (isPowerUsageSummaryAvailable()) {
            builder.setNeutralButton(StringIds.powerUsage) { _: DialogInterface, _: Int ->
                try {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                    dismiss()
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                }
            }
        }
        builder.setPositiveButton(CommonStrings.later) { _: DialogInterface, _: Int ->
            if (act is ConfirmDialogFragment.ConfirmDialogListener) act.onDialogResult(REQ_DISMISS_CLICKED, null)
            dismiss()
        }

        return builder.create()
    }
}
