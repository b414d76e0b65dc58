package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.coords.DialogHelper
import app.dialog.ConfirmDialogFragment
import app.dialog.ExportDialog
import app.dialog.MultiEditDialogFragment
import app.model.RouteInfo
import res.CommonStrings
import routing.ButtonLayouts
import routing.RouteType

/**
 * Static methods for several route-related dialogs.
 */
object RouteDialogs {

    /** The action code of the dialog that [delete] shows. */
    const val ACTION_DELETE_ROUTE = 5

    /**
     * Create a route dialog.
     *
     * @param ctx Context.
     * @param routeInfo Route info.
     * @param action Dialog action.
     * @param focused Optionally focus on route name or description.
     */
    fun createRouteDialog(ctx: Context, routeInfo: RouteInfo, action: Int, focused: Int = 0): DialogFragment {
        // These argument keys are the ones MultiEditDialogFragment reads.
        val dlg = MultiEditDialogFragment()
        val args = Bundle()
        args.putInt("action", action)
        args.putString("title", ctx.getString(R.string.changeroutedialog_title))
        // Hints and suggestions are parallel arrays: index 0 is the name, index 1 the description.
        args.putStringArray(
            "text.hints",
            arrayOf(ctx.getString(CommonStrings.name), ctx.getString(CommonStrings.description))
        )
        args.putStringArray("text.sugs", arrayOf(routeInfo.name, routeInfo.description))
        // With 0 no "focused" key is stored, so the dialog keeps its own default focus.
        if (focused != 0) {
            args.putInt("focused", focused)
        }
        // The route ID is passed back with the result so the receiver knows which route was
        // edited.
        args.putLong("ret.itemId", routeInfo.id)
        dlg.arguments = args
        return dlg
    }

    /**
     * Create a menu button.
     *
     * @param ctx Context to inflate the buttons.
     * @param label The label.
     * @param root The root view group.
     * @return The button.
     */
    fun createButton(ctx: Context, label: String, root: ViewGroup?): Button {
        val retval =
            LayoutInflater.from(ctx).inflate(
                ButtonLayouts.button_menu,
                root, false
            ) as Button
        retval.text = label
        retval.contentDescription = label
        return retval
    }

    /**
     * Inflate a menu button for a specific route type.
     *
     * @param ctx Context to inflate the buttons.
     * @param routeType The route type.
     * @param root Root view to inflate the button.
     */
    fun createRouteTypeButton(ctx: Context, routeType: RouteType, root: ViewGroup?): Button {
        val retval =
            LayoutInflater.from(ctx).inflate(
                ButtonLayouts.button_route_type,
                root, false
            ) as Button
        retval.text = routeType.getLabel(ctx)
        retval.contentDescription = retval.text
        return retval
    }

    /**
     * Perform the export of multiple routes.
     *
     * @param activity The activity to get the fragment manager.
     * @param routeIDs ID of the items to export.
     */
    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val dlg =
            ExportDialog()
                .apply {
                    arguments = Bundle()
                        .apply {
                            // Unlike exportRoute, this sets "export_only" for the multi-route
                            // export.
                            putBoolean("export_only", true)
                            // Same item type value as exportRoute.
                            putInt("dbItemType", 3)
                            putLongArray("dbItemIDs", routeIDs)
                        }
                }
        DialogHelper.showDialogFragment(activity, dlg)
    }

    /**
     * Create a DialogFragment and show it.
     *
     * @param activity The activity to get the fragment manager.
     * @param itemId The route's ID.
     */
    fun exportRoute(activity: FragmentActivity, itemId: Long) {
        val dlg =
            ExportDialog()
        val b =
            Bundle()
        b.putInt("dbItemType", 3)
        b.putLongArray("dbItemIDs", longArrayOf(itemId))
        dlg.arguments = b
        DialogHelper.showDialogFragment(activity, dlg)
    }

    /**
     * Create a DialogFragment and show it.
     *
     * @param fragment The fragment using the dialog.
     * @param routeInfo Route info.
     * @param action Action for the route dialog.
     * @param focused ID of text input to focus.
     */
    fun showRouteDialog(fragment: Fragment, routeInfo: RouteInfo, action: Int, focused: Int = 0) {
        val dlg = createRouteDialog(fragment.requireContext(), routeInfo, action, focused)
        // The action doubles as the request code, so the result reaches the fragment under that
        // code.
        dlg.setTargetFragment(fragment, action)
        DialogHelper.showDialogFragment(fragment, dlg)
    }

    /**
     * Asks whether to delete route [routeId]. On yes, [activity], a
     * [ConfirmDialogFragment.ConfirmDialogListener], gets [ACTION_DELETE_ROUTE] with the route id
     * as "routeId" of the return data, and deletes it.
     */
    fun delete(activity: FragmentActivity, routeId: Long) {
        val dlg = ConfirmDialogFragment()
        dlg.arguments = Bundle().apply {
            putString("title", activity.getString(R.string.delete))
            putString("msg", activity.getString(R.string.delete_route_msg))
            putString("bt.pos.txt", activity.getString(R.string.delete))
            putInt("action", ACTION_DELETE_ROUTE)
            putParcelable("returnData", Intent().putExtra("routeId", routeId))
        }
        DialogHelper.showDialogFragment(activity, dlg)
    }
}
