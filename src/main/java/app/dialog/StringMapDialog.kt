package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows the key/value pairs of the argument "stringMap" (a Serializable map), one "key: value"
 * line each.
 */
class StringMapDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val map = arguments?.getSerializable("stringMap") as? Map<*, *> ?: emptyMap<Any, Any>()
        val text = map.entries.joinToString("\n") { "${it.key}: ${it.value}" }
        return AlertDialog.Builder(requireActivity())
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
