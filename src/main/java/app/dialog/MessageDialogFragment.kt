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
    companion object

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()

        val builder = AlertDialog.Builder(ctx).setMessage(R.string.battery_optimization_info)

        // The label follows the current state: if battery optimization is already ignored, the
        // button opens its settings; otherwise it offers to turn it off.
        val batteryCheckResId = if (BatteryOptimizer.isIgnoreBatteryEnabled(ctx)) {
            R.string.battery_optimization_settings
        } else {
            UiStrings.disable_battery_optimization
        }

        builder.setNeutralButton(batteryCheckResId) { _, _ ->
            BatteryOptimizer.requestIgnoreBatteryOptimization(ctx)
            dismiss()
        }

        builder.setPositiveButton(CommonStrings.proceed) { _, _ ->
            // hand the confirmation back to the hosting activity
            if (ctx is ResultDialog.ResultListener)
                // Only an activity implementing ResultListener receives the result; any other host
                // gets nothing, but the dialog closes either way.
                ctx.onDialogResult(23170, null)

            dismiss()
        }

        return builder.create()
    }
}
