package app.coords

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Shows and dismisses [DialogFragment]s.
 */
object DialogHelper {

    /** The tag of every dialog shown here; the one added last is the top dialog. */
    private const val TAG_DIALOG = "dialog"

    /**
     * Shows [dialog] in [activity]. Without an activity (e.g. a fragment already detached) nothing
     * is shown.
     */
    fun showDialogFragment(activity: FragmentActivity?, dialog: DialogFragment) {
        activity ?: return
        showDialogFragment(activity.supportFragmentManager, dialog)
    }

    /**
     * Shows [dialog] in the fragment manager that holds [fragment], so [fragment] can be the
     * dialog's target.
     */
    fun showDialogFragment(fragment: Fragment, dialog: DialogFragment) {
        showDialogFragment(fragment.parentFragmentManager, dialog)
    }

    /**
     * Shows [dialog] with [fm]. It is committed allowing state loss, so a dialog requested after
     * the state was saved does not crash.
     */
    fun showDialogFragment(fm: FragmentManager, dialog: DialogFragment) {
        fm.beginTransaction().add(dialog, TAG_DIALOG).commitAllowingStateLoss()
    }

    /**
     * Dismisses the top dialog shown in [activity], if there is one, and shows [dialog] instead.
     */
    fun replaceTopDialog(activity: FragmentActivity, dialog: DialogFragment) {
        val fm = activity.supportFragmentManager
        (fm.findFragmentByTag(TAG_DIALOG) as? DialogFragment)?.dismissAllowingStateLoss()
        showDialogFragment(fm, dialog)
    }

    /** Dismisses [dialog], also after the state was saved. */
    fun dismissDialog(dialog: DialogFragment) {
        dialog.dismissAllowingStateLoss()
    }

    /** Goes back to the previous entry of the back stack that holds [fragment]. */
    fun navigateBack(fragment: Fragment) {
        fragment.parentFragmentManager.popBackStack()
    }
}
