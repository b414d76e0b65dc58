package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Edits several texts at once (e.g. a route's name and description): one field per entry of the
 * arguments "text.hints" (hints) and "text.sugs" (start values), the field "focused" (index)
 * focused. OK gives the texts, with "action" and the arguments whose keys start with "ret.", to
 * the target fragment or else the activity when it is a [Callback]; a blank first text is refused.
 */
class MultiEditDialogFragment : DialogFragment() {

    interface Callback {
        fun onMultiValueAction(actionCode: Int, values: Array<String>, extra: Bundle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val ctx = requireContext()
        val hints = args.getStringArray("text.hints") ?: emptyArray()
        val sugs = args.getStringArray("text.sugs") ?: emptyArray()
        val fields = hints.indices.map { i ->
            EditText(ctx).apply {
                FIELD_IDS.getOrNull(i)?.let { id = it }
                hint = hints[i]
                setText(sugs.getOrNull(i) ?: "")
            }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        fields.getOrNull(args.getInt("focused", 0))?.requestFocus()

        val pad = ctx.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        layout.setPadding(pad, pad, pad, 0)
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(args.getString("title"))
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // the first text (the name) must not be blank: OK is refused with an error on it
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val values = fields.map { it.text.toString().trim() }.toTypedArray()
                if (values.firstOrNull()?.isEmpty() == true) {
                    fields[0].error = ctx.getString(R.string.name_required)
                    return@setOnClickListener
                }
                val extra = Bundle(args)
                for (key in args.keySet()) if (!key.startsWith("ret.")) extra.remove(key)
                @Suppress("DEPRECATION")
                val target = targetFragment as? Callback ?: activity as? Callback
                target?.onMultiValueAction(args.getInt("action"), values, extra)
                dialog.dismiss()
            }
        }
        return dialog
    }

    private companion object {
        /** The ids of the first fields (R.id.text_field_1 …). */
        val FIELD_IDS = intArrayOf(R.id.text_field_1, R.id.text_field_2, R.id.text_field_3)
    }
}
