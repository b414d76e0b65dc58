package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment

/**
 * A question with a check box: message "msg", OK button "bt.pos.txt", check box text "cb.text"
 * checked as "res.cb.state" says. OK tells the target fragment (a [ConfirmDialogFragment2Listener])
 * the state of the check box, with the bundle "com.miberen.mapapp.ptbundle" handed back.
 */
class ConfirmDialogFragment2 : DialogFragment() {

    interface ConfirmDialogFragment2Listener {
        fun onCheckboxDialogConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?)
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val checkBox = CheckBox(requireContext()).apply {
            text = args.getString("cb.text")
            isChecked = args.getBoolean("res.cb.state", false)
        }
        return AlertDialog.Builder(requireActivity())
            .setMessage(args.getString("msg"))
            .setView(checkBox)
            .setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
                (targetFragment as? ConfirmDialogFragment2Listener)?.onCheckboxDialogConfirmed(
                    targetRequestCode, checkBox.isChecked, args.getBundle("com.miberen.mapapp.ptbundle")
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
