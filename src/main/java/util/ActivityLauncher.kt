/*
 * Builds a one-group list dialog of units for the measuring mode, with one list for lengths and
 * one for areas, both passed through a shared builder. Both lists start with the automatic choice,
 * which is labelled with the unit_automatic text instead of a unit label. The dialog receives its
 * groups, action and title as arguments and is shown through DialogHelper.
 */
package util

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.actionmodes.MeasureActionModeCallback
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment

/**
 * Opens the pickers of the measuring mode: the unit of a measured length ([pickPath]) or area
 * ([pickArea]). The unit picked goes to the activity (an
 * ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback) with the request
 * code as action; "automatic" is [DistanceFormatter.Unit.CUSTOM].
 */
object ActivityLauncher {

    private val LENGTH_UNITS = listOf(
        DistanceFormatter.Unit.CUSTOM, DistanceFormatter.Unit.M, DistanceFormatter.Unit.KM,
        DistanceFormatter.Unit.FOOT, DistanceFormatter.Unit.YARD, DistanceFormatter.Unit.MILE,
        DistanceFormatter.Unit.NAUTICAL_MILE
    )

    private val AREA_UNITS = listOf(
        DistanceFormatter.Unit.CUSTOM, DistanceFormatter.Unit.AREA_QM, DistanceFormatter.Unit.AREA_HECTAR,
        DistanceFormatter.Unit.AREA_QKM, DistanceFormatter.Unit.AREA_SQUAREFOOT, DistanceFormatter.Unit.AREA_ACRE,
        DistanceFormatter.Unit.AREA_SQUAREMILE
    )

    fun pickPath(activity: FragmentActivity, reqCode: Int) = pickUnit(activity, reqCode, LENGTH_UNITS)

    fun pickArea(activity: FragmentActivity, reqCode: Int) = pickUnit(activity, reqCode, AREA_UNITS)

    private fun pickUnit(activity: FragmentActivity, reqCode: Int, units: List<DistanceFormatter.Unit>) {
        val auto = activity.getString(R.string.unit_automatic)
        val groups = ExpandableListViewDialogFragment.Groups()
        // The labels and the return values are mapped from the same list, so the nth label matches
        // the nth RetValueUnit, and the order of LENGTH_UNITS or AREA_UNITS is the order shown.
        groups.addGroup(
            activity.getString(R.string.units),
            ArrayList(units.map { if (it == DistanceFormatter.Unit.CUSTOM) auto else it.label }),
            ArrayList(units.map { MeasureActionModeCallback.RetValueUnit(it) })
        )
        val frag = ExpandableListViewDialogFragment()
        // The arguments go into a Bundle set before the fragment is shown, so they survive the
        // fragment being recreated.
        frag.arguments = Bundle().apply {
            putParcelable("groups", groups)
            putInt("action", reqCode)
            putString("title", activity.getString(R.string.units))
        }
        DialogHelper.showDialogFragment(activity, frag)
    }
}
