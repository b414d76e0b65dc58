package info

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A note to read (argument "subtitle") with an OK button.
 */
class InfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setMessage(arguments?.getString("subtitle"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
