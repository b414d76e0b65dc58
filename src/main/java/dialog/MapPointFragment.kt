/*
 * Builds a dialog that shows one position in each coordinate format listed in FORMATS. For every
 * format a CoordFormatter is made with the source system epsg:4326, and its label and the
 * formatted latitude and longitude make one block. The blocks are joined with a blank line between
 * them and shown in a single selectable TextView.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.model.AGeoPoint

/**
 * Shows a position (argument "gpoint", an [AGeoPoint]) in every coordinate format: decimal
 * degrees, degrees and minutes, degrees, minutes and seconds (WGS84), UTM, MGRS and NZTM.
 */
class MapPointFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        @Suppress("DEPRECATION")
        val point = requireArguments().getParcelable<AGeoPoint>("gpoint") ?: AGeoPoint()
        val text = FORMATS.joinToString("\n\n") { format ->
            val formatter = CoordFormatter.create(act, format, "epsg:4326")
            formatter.getLabel(act) + "\n" + formatter.formatCoords(point.latitude, point.longitude)
        }
        val tv = TextView(act)
        tv.id = R.id.tv_positions
        val pad = act.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        tv.setPadding(pad, pad, pad, 0)
        // Selectable, so the user can copy a coordinate string out of the dialog.
        tv.setTextIsSelectable(true)
        tv.text = text
        return AlertDialog.Builder(act)
            .setTitle(R.string.position)
            .setView(tv)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    /**
     * The order of this list is the order of the blocks in the dialog.
     */
    private companion object {
        /** The format preference values of [CoordFormatter.create]. */
        val FORMATS = listOf(
            "pref_def_coords_latlon", "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms",
            "pref_def_coords_utm", "pref_def_coords_mgrs", "pref_def_coords_nztm"
        )
    }
}
