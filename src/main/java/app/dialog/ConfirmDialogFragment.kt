package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment

/**
 * A message to confirm (arguments "title", "msg", "action"; button texts "bt.pos.txt" and
 * "bt.neg.txt", the negative button hidden by "bt.neg.visible" false). The positive button
 * reports "action" and the Intent "returnData" to a [ConfirmDialogListener]; the negative button
 * and Back report the action as cancelled. With "cb.text" the dialog also shows a checkbox
 * (checked when "res.cb.state" is set), and the positive button reports its state and the bundle
 * "com.miberen.mapapp.ptbundle" to a [CheckboxDialogListener] instead. The listener is the target
 * fragment, else the parent fragment, else the activity.
 */
open class ConfirmDialogFragment : DialogFragment() {

    /** Receives the choice made in a dialog, under the dialog's action code. */
    interface ConfirmDialogListener {
        fun onDialogResult(actionCode: Int, returnData: Intent?)

        /** The dialog was closed without confirming. */
        fun onDialogCancelled(actionCode: Int) {}
    }

    /** Receives the confirmation of a dialog with a checkbox, with the checkbox's state. */
    interface CheckboxDialogListener {
        fun onCheckboxDialogConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val action = args.getInt("action", -1)
        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setMessage(args.getString("msg"))
        val checkBox = args.getString("cb.text")?.let { text ->
            CheckBox(requireActivity()).apply {
                this.text = text
                isChecked = args.getBoolean("res.cb.state", false)
            }
        }
        checkBox?.let { builder.setView(it) }
        builder.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
            if (checkBox != null) {
                listener<CheckboxDialogListener>()
                    ?.onCheckboxDialogConfirmed(action, checkBox.isChecked, args.getBundle("com.miberen.mapapp.ptbundle"))
            } else {
                @Suppress("DEPRECATION")
                listener<ConfirmDialogListener>()?.onDialogResult(action, args.getParcelable("returnData"))
            }
        }
        if (args.getBoolean("bt.neg.visible", true)) {
            builder.setNegativeButton(args.getString("bt.neg.txt") ?: getString(android.R.string.cancel)) { _, _ ->
                listener<ConfirmDialogListener>()?.onDialogCancelled(action)
            }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener<ConfirmDialogListener>()?.onDialogCancelled(arguments?.getInt("action", -1) ?: -1)
    }

    @Suppress("DEPRECATION")
    private inline fun <reified L> listener(): L? = (targetFragment as? L) ?: (parentFragment as? L) ?: (activity as? L)
}
