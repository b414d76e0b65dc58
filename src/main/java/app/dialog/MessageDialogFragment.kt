package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import app.coords.BatteryOptimizer
import res.CommonStrings
import app.ui.UiStrings
import com.miberen.mapapp.R

@StabilityInferred(parameters = 0)
class MessageDialogFragment : DialogFragment() {
    companion object {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()

        val builder = AlertDialog.Builder(ctx).setMessage(R.string.battery_optimization_info)

        // The label names what the button does: where the direct request is enabled it offers to
        // turn battery optimization off; otherwise it opens the optimization settings.
        val batteryCheckResId = if (BatteryOptimizer.isIgnoreBatteryEnabled(ctx)) {
            UiStrings.disable_battery_optimization
        } else {
            R.string.battery_optimization_settings
        }

        builder.setNeutralButton(batteryCheckResId) { _, _ ->
            BatteryOptimizer.requestIgnoreBatteryOptimization(ctx)
            dismiss()
        }

        builder.setPositiveButton(CommonStrings.proceed) { _, _ ->
            // hand the confirmation back to the hosting activity
            if (ctx is ConfirmDialogFragment.ConfirmDialogListener)
                // Only an activity implementing ResultListener receives the result; any other host
                // gets nothing, but the dialog closes either way.
                ctx.onDialogResult(23170, null)

            dismiss()
        }

        return builder.create()
    }
}
