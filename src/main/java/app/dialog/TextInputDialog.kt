/*
 * Collects one line of text in an alert and hands it, trimmed, to whoever implements
 * TextInputCallback, closing only when that callback returns true. onCreateDialog reads the action
 * code, hint and suggested text from the arguments and inflates the input view. onStart then
 * replaces the OK button's click handling, so a refused entry leaves the alert open. Typed text
 * survives recreation through onSaveInstanceState, and that saved text takes priority over the
 * argument suggestion.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

class TextInputDialog : DialogFragment() {

    interface TextInputCallback {
        /**
         * Implementors can return "true" to close dialog
         */
        fun onTextEntered(action: Int, editText: EditText, text: String): Boolean
    }

    /**
     * Code passed to a hosting activity's callback; onCreateDialog sets it from ACTION_KEY, or
     * from the target request code when that key is absent.
     */
    private var action: Int = 0

    private lateinit var editText: EditText

    private fun submitText() {
        hideKeyboard()
        val text = editText.text.toString().trim()
        val activity = activity
        val fragment = targetFragment
        // The hosting activity wins over the target fragment, and the fragment receives
        // targetRequestCode rather than action. With no callback at all, the text is dropped and
        // the alert closes.
        when {
            activity is TextInputCallback -> {
                if (activity.onTextEntered(action, editText, text)) {
                    dismiss()
                }
            }
            fragment is TextInputCallback -> {
                if (fragment.onTextEntered(targetRequestCode, editText, text)) {
                    dismiss()
                }
            }
            else -> dismiss()
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the input field's window token, so editText must already be initialized by
        // onCreateDialog.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required here; without them this line throws.
        val arguments = arguments!!

        action = if (arguments.containsKey(ACTION_KEY)) {
            arguments.getInt(ACTION_KEY)
        } else targetRequestCode

        val b = AlertDialog.Builder(activity)
        val inflater = layoutInflater
        val view = inflater.inflate(LayoutIds.dlgTextInput, null)
        b.setView(view)
        editText = view.findViewById(ResourceIds.editText)

        if (arguments.containsKey(HINT_KEY)) {
            editText.hint = arguments.getString(HINT_KEY)
        }

        // For example, after a rotation the text the user was typing replaces the original
        // suggestion.
        if (savedInstanceState != null && savedInstanceState.containsKey(NAME_SUG_KEY)) {
            editText.setText(savedInstanceState.getString(NAME_SUG_KEY))
        } else if (arguments.containsKey(NAME_SUG_KEY)) {
            editText.setText(arguments.getString(NAME_SUG_KEY))
        }
        // Selecting everything lets the first keystroke replace the prefilled text.
        editText.selectAll()

        // The positive button's own listener is set in onStart, so a refused text keeps the dialog.
        b.setPositiveButton(android.R.string.ok, null)
        b.setNegativeButton(android.R.string.cancel) { _, _ -> onNegativeClicked() }

        return b.create()
    }

    override fun onStart() {
        super.onStart()
        // The AlertDialog closes itself after a button's click listener; this one closes it only
        // through submitText.
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onPositiveClicked() }
    }

    private fun onPositiveClicked() {
        submitText()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the suggestion's key, where onCreateDialog restores it from.
        outState.putString(NAME_SUG_KEY, editText.text.toString())
    }

    private fun onNegativeClicked() {
        hideKeyboard()
        dismiss()
    }

    companion object {
        private const val ACTION_KEY = "action"
        private const val HINT_KEY = "name.hint"
        private const val NAME_SUG_KEY = "name.sug"
    }
}
