/*
 * Prompts the user to run a system check. The positive button opens SystemCheckActivity. The
 * neutral button reports REQ_LATER_CLICKED with null data to a hosting activity that implements
 * ConfirmDialogFragment.ConfirmDialogListener, then dismisses.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import res.CommonStrings
import app.coords.LogUtil
import com.miberen.mapapp.AppStrings
import com.miberen.mapapp.SystemCheckActivity

class SystemCheckDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)
        builder.setMessage(AppStrings.msgSystemCheck)
        builder.setPositiveButton(CommonStrings.checkNow) { _: DialogInterface, _: Int ->
            try {
                // The builder was created from the hosting activity, so the explicit intent starts
                // from that context; any launch error is logged instead of thrown.
                startActivity(Intent(builder.context, SystemCheckActivity::class.java))
                dismiss()
            } catch (e: Exception) {
                LogUtil.logExceptionTagged(e)
            }
        }
        builder.setNeutralButton(CommonStrings.later) { _: DialogInterface, _: Int ->
            if (act is ConfirmDialogFragment.ConfirmDialogListener) act.onDialogResult(REQ_LATER_CLICKED, null)
            dismiss()
        }

        return builder.create()
    }

    companion object {
        const val REQ_LATER_CLICKED = 5675345
    }
}
