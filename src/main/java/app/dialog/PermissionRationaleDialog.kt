/*
 * Builds a permission rationale alert from its arguments. The title and message come from
 * PermissionLabels lookups keyed by the permission string. OK asks the system for that permission
 * through ActivityCompat, using the request code that was passed in. Cancel does nothing beyond
 * the alert closing itself.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.coords.PermissionLabels

class PermissionRationaleDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(requireContext())

        val arguments = arguments
        arguments?.run {
            // Without a "permission" argument, the alert is built with no title, message or
            // buttons.
            getString("permission", null)?.also { permission ->
                val reqCode = getInt("reqCode", -1)

                val labels = PermissionLabels
                val titleResId = labels.getTitleResId(permission)
                // A result of -1 is read as no resource, so the raw permission string becomes the
                // title.
                if (titleResId != -1) {
                    b.setTitle(titleResId)
                } else {
                    b.setTitle(permission)
                }

                val msgResId = labels.getMessageResId(permission)
                if (msgResId != -1) {
                    b.setMessage(msgResId)
                }

                b.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                    onPermissionConfirmed(permission, reqCode)
                }
                b.setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
                    onRationaleDismissed()
                }
            }
        }

        return b.create()
    }

    private fun onPermissionConfirmed(permission: String, reqCode: Int) {
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), reqCode)
    }

    private fun onRationaleDismissed() {
        // no-op
    }
}
