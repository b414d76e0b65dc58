/*
 * Shows the search catalog's groups in a single-selection expandable list dialog. The chosen
 * action id and, if present, the search location are packed into the fragment arguments so that
 * they can be handed back once a choice is made.
 */
package search

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.coords.DialogHelper
import catalog.SearchCatalog
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment

object SearchActionDialog {

    fun showGroupDialog(activity: TileMapActivity, action: Int, searchLoc: Location?) {
        // The application context is used for the catalog lookup and the button text.
        val ctx = activity.applicationContext

        val groups = ExpandableListViewDialogFragment.Groups.fromMap(SearchCatalog.getInstance(ctx).getGroups())

        val frag = ExpandableListViewDialogFragment().apply {
            arguments = Bundle().apply {
                // Single selection: only one group can be chosen.
                putBoolean("multislct", false)
                putParcelable("groups", groups)
                putString("bt.pos.txt", ctx.getString(ResourceIdsF.groupDialogPositiveText))
                putInt("action", action)
                // The returnData intent is added only when a search location exists; without one
                // the arguments carry no returnData entry.
                searchLoc?.also {
                    val retData = Intent()
                    retData.putExtra("searchLoc", searchLoc)
                    putParcelable("returnData", retData)
                }
            }
        }

        DialogHelper.showDialogFragment(activity, frag)
    }
}
