package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A message with an OK button (arguments "title", "msg" and "action"); OK reports "action" to a
 * host activity that is a [ConfirmDialogListener].
 *
 * The OK button can be labelled ("bt.pos.txt"), a negative and a neutral button added
 * ("bt.neg.txt", "bt.neu.txt"), and an intent "returnData" handed back. A dialog with a target
 * fragment that is a [ConfirmDialogListener] reports to it, under the target's request code.
 */
open class ConfirmDialogFragment : DialogFragment() {

    /** Receives the choice made in a dialog, under the dialog's action code. */
    interface ConfirmDialogListener {
        /** The positive button was pressed. */
        fun onDialogResult(actionCode: Int, returnData: Intent?)

        fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {}

        fun onNeutralButtonClicked(actionCode: Int) {}

        fun onDialogCancelled(actionCode: Int) {}

        fun onDialogDismissed(actionCode: Int, returnData: Intent?) {}
    }

    @Suppress("DEPRECATION")
    private val listener: ConfirmDialogListener?
        get() = targetFragment as? ConfirmDialogListener ?: activity as? ConfirmDialogListener

    @Suppress("DEPRECATION")
    private val actionCode: Int
        get() = if (targetFragment != null) targetRequestCode else arguments?.getInt("action", -1) ?: -1

    @Suppress("DEPRECATION")
    private val returnData: Intent?
        get() = arguments?.getParcelable("returnData")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setMessage(args.getString("msg"))
        builder.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
            listener?.onDialogResult(actionCode, returnData)
        }
        args.getString("bt.neg.txt")?.let {
            builder.setNegativeButton(it) { _, _ -> listener?.onNegativeButtonClicked(actionCode, returnData) }
        }
        args.getString("bt.neu.txt")?.let {
            builder.setNeutralButton(it) { _, _ -> listener?.onNeutralButtonClicked(actionCode) }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDialogCancelled(actionCode)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDialogDismissed(actionCode, returnData)
    }
}
