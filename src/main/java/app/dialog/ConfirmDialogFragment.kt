package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A message with an OK button (arguments "title", "msg" and "action"); OK reports "action" to a
 * host activity that is a [ConfirmDialogListener].
 */
open class ConfirmDialogFragment : DialogFragment() {

    /** Receives the choice made in a dialog, under the dialog's action code. */
    interface ConfirmDialogListener {
        fun onDialogResult(actionCode: Int, returnData: Intent?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val builder = AlertDialog.Builder(requireActivity())
        args.getString("title")?.let { builder.setTitle(it) }
        builder.setMessage(args.getString("msg"))
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            (activity as? ConfirmDialogListener)?.onDialogResult(args.getInt("action", -1), null)
        }
        return builder.create()
    }
}
