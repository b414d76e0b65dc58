/*
 * Lets the user rename a waypoint and change its note in a dialog. The waypoint is loaded from the
 * waypoint store by its id argument when the dialog is built, and the two fields are filled from
 * it. On OK the trimmed name is checked first; only a non-empty name is written back through
 * updateWayPoint, after which the dialog closes.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import data.WayPointManager

/**
 * Edits the name and the description of a waypoint (argument "wpId"; "desc_focused" puts the
 * cursor into the description). A blank name is refused. Saving tells the waypoint store's
 * listeners.
 */
class DescriptionEditorFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val args = requireArguments()
        val store = WayPointManager.getInstance(act)
        // A missing id gives -1; then wp is null, the fields stay empty and OK only closes the
        // dialog.
        val wp = store.getWayPoint(args.getLong("wpId", -1))
        val v = act.layoutInflater.inflate(R.layout.dlg_description_editor, null)
        val etName = v.findViewById<EditText>(R.id.et_name)
        val etDesc = v.findViewById<EditText>(R.id.et_desc)
        // Only on first creation, so that text typed before the dialog is re-created is not
        // overwritten by the stored values.
        if (savedInstanceState == null) {
            etName.setText(wp?.name)
            etDesc.setText(wp?.note)
        }
        (if (args.getBoolean("desc_focused", false)) etDesc else etName).requestFocus()

        val dialog = AlertDialog.Builder(act)
            .setTitle(R.string.edit_waypoint)
            .setView(v)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The OK listener is replaced once the dialog is shown, so a blank name can keep the
        // dialog open; the builder's own positive handler would always dismiss it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { _: View ->
                val name = etName.text.toString().trim()
                if (name.isEmpty()) {
                    etName.error = getString(R.string.name_required)
                } else {
                    wp?.let {
                        it.name = name
                        // An empty note is saved as null, not as an empty string.
                        it.note = etDesc.text.toString().trim().ifEmpty { null }
                        store.updateWayPoint(it)
                    }
                    dialog.dismiss()
                }
            }
        }
        return dialog
    }
}
