package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment

/**
 * A message to confirm (arguments "title", "msg" and "action"). The positive button ("bt.pos.txt",
 * default OK) reports "action" and the intent "returnData" to a [ConfirmDialogListener]; a negative
 * button ("bt.neg.txt", default Cancel; hidden when "bt.neg.visible" is false) and a neutral one
 * ("bt.neu.txt") can be added. With "cb.text" the dialog also shows a checkbox (checked when
 * "res.cb.state" is set), and the positive button reports its state and the bundle
 * "com.miberen.mapapp.ptbundle" to a [CheckboxDialogListener] instead. The listener is the target
 * fragment (under its request code), else the parent fragment, else the activity.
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

    /** Receives the confirmation of a dialog with a checkbox, with the checkbox's state. */
    interface CheckboxDialogListener {
        fun onCheckboxDialogConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?)
    }

    @Suppress("DEPRECATION")
    private inline fun <reified L> listener(): L? = (targetFragment as? L) ?: (parentFragment as? L) ?: (activity as? L)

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
                    ?.onCheckboxDialogConfirmed(actionCode, checkBox.isChecked, args.getBundle("com.miberen.mapapp.ptbundle"))
            } else {
                listener<ConfirmDialogListener>()?.onDialogResult(actionCode, returnData)
            }
        }
        if (args.getBoolean("bt.neg.visible", true)) {
            builder.setNegativeButton(args.getString("bt.neg.txt") ?: getString(android.R.string.cancel)) { _, _ ->
                listener<ConfirmDialogListener>()?.onNegativeButtonClicked(actionCode, returnData)
            }
        }
        args.getString("bt.neu.txt")?.let {
            builder.setNeutralButton(it) { _, _ -> listener<ConfirmDialogListener>()?.onNeutralButtonClicked(actionCode) }
        }
        configureDialog(args, builder)
        return builder.create()
    }

    /** Lets a subclass add to the dialog (e.g. its own content view) before it is created. */
    open fun configureDialog(args: Bundle?, builder: AlertDialog.Builder) {
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener<ConfirmDialogListener>()?.onDialogCancelled(actionCode)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener<ConfirmDialogListener>()?.onDialogDismissed(actionCode, returnData)
    }
}
