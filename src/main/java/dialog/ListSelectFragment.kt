package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A list to pick one entry from (argument "slct.arr", the labels; "action", the action code).
 * The activity, as a [Listener], is told the index picked, or that the list was cancelled or
 * dismissed.
 */
class ListSelectFragment : DialogFragment() {

    /** Told what became of the list. */
    interface Listener {
        /** The entry [selected] was picked. */
        fun onItemSelected(actionCode: Int, selected: Int, returnData: android.content.Intent?)

        /** Closed with Back, nothing picked. */
        fun onActionCancelled(actionCode: Int)

        /** Closed, with or without a pick. */
        fun onActionDismissed(actionCode: Int)
    }

    private val action get() = arguments?.getInt("action", -1) ?: -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = arguments?.getStringArray("slct.arr") ?: emptyArray()
        return AlertDialog.Builder(requireActivity())
            .setItems(labels) { _, which -> (activity as? Listener)?.onItemSelected(action, which, null) }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? Listener)?.onActionCancelled(action)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? Listener)?.onActionDismissed(action)
    }
}
