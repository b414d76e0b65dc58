package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A message with an OK button (arguments "title", "msg" and "action"; "bt.pos.txt" labels the
 * button) and, with "bt.neg.txt", a second button; the choice goes under "action" to a host
 * activity that is a [ConfirmDialogListener].
 */
open class ConfirmDialogFragment : DialogFragment() {

    /** Receives the choice made in a dialog, under the dialog's action code. */
    interface ConfirmDialogListener {
        /** The positive button was pressed. */
        fun onDialogResult(actionCode: Int, returnData: Intent?)

        /** The negative button was pressed. */
        fun onConfirmDialogNegative(action: Int, data: Intent?) {
        }

        /** The dialog was cancelled (back key, tap outside). */
        fun onConfirmDialogCancelled(action: Int) {
        }

        /** The dialog went away, after any of the above. */
        fun onConfirmDialogDismissed(action: Int) {
        }
    }

    private val action get() = arguments?.getInt("action", -1) ?: -1

    private val listener get() = activity as? ConfirmDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setMessage(args.getString("msg"))
        builder.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
            listener?.onDialogResult(action, null)
        }
        args.getString("bt.neg.txt")?.let {
            builder.setNegativeButton(it) { _, _ -> listener?.onConfirmDialogNegative(action, null) }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onConfirmDialogCancelled(action)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onConfirmDialogDismissed(action)
    }
}
