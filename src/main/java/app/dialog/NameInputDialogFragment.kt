/*
 * Collects one line of text in an alert dialog and hands it back when the user confirms.
 * onCreateDialog reads its options from the arguments bundle, including title, hint, suggested
 * text, button labels, cancelability, item ids, extras and request key, and then builds the
 * dialog. The positive button and the keyboard Done action both call submitName. submitName
 * delivers the text one way: as a fragment result when a request key was given, otherwise to the
 * target fragment, otherwise to the hosting activity. On a configuration change the typed text is
 * saved under the key used for the initial suggestion, so it comes back in place of that
 * suggestion.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText

/**
 * Simple helper to get a string input (name) from the user.
 */
open class NameInputDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var nameET: TextInputEditText
    private var actionCode: Int = 0
    private var requestKey: String? = null
    /**
     * Tracked apart from itemIds so that an "itemIds" entry is written back only when the caller
     * supplied that key, even if its array was null.
     */
    private var hasItemIds: Boolean = false
    private var itemIds: LongArray? = null
    private var extraBundle: Bundle? = null

    interface OnNameEnteredListener {
        fun onNameResult(actionCode: Int, name: String, itemIds: LongArray?, extras: Bundle?)
    }

    /**
     * Sends the result back to the calling fragment or activity
     */
    private fun submitName() {
        hideKeyboard()

        // The text is trimmed, so input made only of spaces is delivered as an empty string;
        // nothing here rejects it.
        val name = nameET.text.toString().trim()
        val requestKey = this.requestKey
        // With a request key, the result bundle carries "name" and, when supplied, "itemIds" and
        // "xtra"; whoever listens for that key receives it.
        if (requestKey != null) {
            val result = Bundle()
            result.putString("name", name)
            if (hasItemIds) {
                result.putLongArray("itemIds", itemIds)
            }
            val extrasB = extraBundle
            if (extrasB != null) {
                result.putBundle("xtra", extrasB)
            }
            setFragmentResult(requestKey, result)
        } else {
            val target = targetFragment
            // Without a target fragment, the activity is called only if it implements
            // OnNameEnteredListener; otherwise nobody receives the name, but the dialog still
            // closes.
            if (target == null) {
                val la = activity
                if (la is OnNameEnteredListener) {
                    la.onNameResult(actionCode, name, itemIds, extraBundle)
                }
            } else {
                if (target is OnNameEnteredListener) {
                    // This path passes targetRequestCode, while the activity and onActivityResult
                    // paths pass actionCode; the two match only when no "action" argument was
                    // given.
                    target.onNameResult(targetRequestCode, name, itemIds, extraBundle)
                } else {
                    // This Intent carries the name and item ids but not the extras bundle.
                    val data = Intent()
                    data.putExtra("name", name)
                    if (hasItemIds) {
                        data.putExtra("itemIds", itemIds)
                    }
                    target.onActivityResult(actionCode, Activity.RESULT_OK, data)
                }
            }
        }
        dismiss()
    }

    /**
     * Hides the keyboard.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameET.windowToken, 0)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Asks for the soft keyboard to open with the dialog; selecting all the text means the
        // first keystroke replaces the suggested name.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        nameET.selectAll()
        nameET.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(this.activity)

        val args = this.arguments
        if (args != null) {
            // Without an "action" argument, the target fragment's request code is used as the
            // action code.
            this.actionCode = if (args.containsKey("action")) {
                args.getInt("action")
            } else {
                this.targetRequestCode
            }
            this.requestKey = args.getString("requestKey", null)

            if (args.containsKey("itemIds")) {
                this.itemIds = args.getLongArray("itemIds")
                hasItemIds = true
            }
            if (args.containsKey("xtra")) {
                extraBundle = args.getBundle("xtra")
            }
            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            val view = layoutInflater.inflate(R.layout.dialog_name_input, null)
            builder.setView(view)
            nameET = view.findViewById(R.id.name_et)
            if (args.containsKey("name.hint")) {
                nameET.setHint(args.getString("name.hint"))
            }

            // Saved state takes priority over the "name.sug" argument, so text typed before a
            // configuration change is kept.
            if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) { // check if there is saved state
                nameET.setText(savedInstanceState.getString("name.sug"))
            } else if (args.containsKey("name.sug")) {
                nameET.setText(args.getString("name.sug"))
            }

            if (args.containsKey("cnclbl")) {
                builder.setCancelable(args.getBoolean("cnclbl"))
            }

            val btPosTxt = if (args.containsKey("bt.pos.txt")) {
                args.getString("bt.pos.txt")
            } else {
                getString(android.R.string.ok)
            }
            builder.setPositiveButton(btPosTxt) { _, _ -> submitName() }

            val btNegTxt = if (args.containsKey("bt.neg.txt")) {
                args.getString("bt.neg.txt")
            } else {
                getString(android.R.string.cancel)
            }
            // Cancel only hides the keyboard and dismisses; nothing is sent to any receiver.
            builder.setNegativeButton(btNegTxt) { _, _ ->
                hideKeyboard()
                dialog?.dismiss()
            }
        }

        nameET.setOnEditorActionListener(this)

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action submits; returning false for any other action leaves it to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            return true
        }
        return false
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString("name.sug", nameET.text.toString().trim())
    }
}
