package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * A dialog of text fields (e.g. a name and a description). Arguments: "title", the fields' hints
 * "text.hints" and first values "text.sugs", "action", the field to focus "focused" (its index),
 * and "ret.itemId", which comes back in the result's extra bundle. The first field must not be
 * blank: OK is refused with an error on it. OK hands the values to a [Listener], the target
 * fragment or else the activity.
 */
class RouteSelection : DialogFragment() {

    /** Receives the values of the fields, under the dialog's action code. */
    interface Listener {
        fun onDialogResult(actionCode: Int, values: Array<String>, extra: Bundle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val args = arguments ?: Bundle()
        val hints = args.getStringArray("text.hints") ?: arrayOf("")
        val sugs = args.getStringArray("text.sugs")
        val fields = hints.mapIndexed { i, hint ->
            EditText(act).apply {
                this.hint = hint
                setText(sugs?.getOrNull(i))
                FIELD_IDS.getOrNull(i)?.let { id = it }
            }
        }
        val layout = LinearLayout(act)
        layout.orientation = LinearLayout.VERTICAL
        val pad = act.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        layout.setPadding(pad, pad, pad, 0)
        fields.forEach { layout.addView(it) }
        fields.getOrNull(args.getInt("focused", 0))?.requestFocus()

        val dialog = AlertDialog.Builder(act)
            .setTitle(args.getString("title"))
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val values = fields.map { it.text.toString().trim() }.toTypedArray()
                if (values[0].isEmpty()) {
                    fields[0].error = act.getString(R.string.name_required)
                } else {
                    val extra = Bundle()
                    if (args.containsKey("ret.itemId")) extra.putLong("ret.itemId", args.getLong("ret.itemId"))
                    @Suppress("DEPRECATION")
                    val listener = (targetFragment as? Listener) ?: (activity as? Listener)
                    listener?.onDialogResult(args.getInt("action", -1), values, extra)
                    dialog.dismiss()
                }
            }
        }
        return dialog
    }

    private companion object {
        /** Ids of the fields, so their texts survive a configuration change. */
        val FIELD_IDS = intArrayOf(R.id.text_field_1, R.id.text_field_2, R.id.text_field_3)
    }
}
