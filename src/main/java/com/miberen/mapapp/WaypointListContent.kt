/*
 * Builds a bare RecyclerView whose items, selection and checked ids live in the activity-scoped
 * WaypointListViewModel, so they outlive this fragment's view. Each list the view model publishes
 * replaces the adapter through setupList. While itemSelected reports true, a Back callback clears
 * the open item. The chosen waypoint or waypoints go to the hosting activity through
 * returnWaypoint and returnWaypoints. A companion flag lets other code ask for a reload at the
 * next onResume.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.lists.WaypointListViewModel
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager

/**
 * The stored waypoints to pick from, for a [WaypointListFragmentActivity]: a tap on a waypoint
 * picks it, a tap on a folder opens it (Back closes it); a long press starts picking several,
 * which the menu entry "Select" hands over.
 */
class WaypointListContent : Fragment() {

    /**
     * Scoped to the hosting activity, so the data survives recreation of this fragment's view.
     */
    private val viewModel: WaypointListViewModel by activityViewModels()
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        recyclerView = RecyclerView(requireContext())
        // A fixed id lets the framework save and restore the list's view state when the view is
        // recreated.
        recyclerView.id = R.id.recycler_view
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        return recyclerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled, so Back behaves normally until the observer below enables it.
        val closeFolder = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                viewModel.selectedItem = null
            }
        }
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeFolder)
        viewModel.itemSelected.observe(viewLifecycleOwner) { closeFolder.isEnabled = it }
        viewModel.getItems().observe(viewLifecycleOwner) { setupList(it) }
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)
        // Loads only on first creation; after recreation the view model already holds the items.
        if (savedInstanceState == null) viewModel.refresh()
    }

    override fun onResume() {
        super.onResume()
        if (refreshNeeded) {
            // Cleared before refreshing, so one call to setRefreshNeeded(true) causes a single
            // reload.
            refreshNeeded = false
            viewModel.refresh()
        }
    }

    /**
     * Throws ClassCastException if the fragment sits in any other activity.
     */
    private val host get() = requireActivity() as WaypointListFragmentActivity

    private fun setupList(waypoints: MutableList<WayPoint>) {
        val listener = object : SelectableListAdapter.SelectionListener<WayPoint> {
            override fun onItemTapped(id: Long) {
                // Ids the view model no longer finds are ignored.
                val wp = viewModel.findItemById(id) ?: return
                // Items with isVisible set become the open item in the view model; any other item
                // is handed to the host as the pick.
                if (wp.isVisible) viewModel.selectedItem = wp else host.returnWaypoint(wp)
            }

            override fun onSelectionChanged(selectedIds: Set<Long>, item: WayPoint?) {
                viewModel.updateSelection(selectedIds, item)
                // Makes onPrepareMenu run again, so Select shows or hides for the new selection.
                requireActivity().invalidateOptionsMenu()
            }

            override fun shouldInterceptSelect(item: WayPoint) = false
        }
        recyclerView.adapter = WaypointListActivity.WaypointListAdapter(requireContext(), viewModel, waypoints, listener, viewModel.checkedIds)
    }

    private val menuProvider = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            menu.add(0, MENU_SELECT, 0, R.string.select).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        override fun onPrepareMenu(menu: Menu) {
            // Select is hidden while nothing is checked; one checked id is enough to show it.
            menu.findItem(MENU_SELECT)?.isVisible = viewModel.selectedIds.isNotEmpty()
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != MENU_SELECT) return false
            // the selected folders' waypoints are among the selected ids
            val wps = WayPointManager.getInstance(requireContext()).getWayPoints(viewModel.selectedIds.toLongArray())
            // Items with isVisible set are dropped, and the rest go to the host in a new
            // ArrayList.
            host.returnWaypoints(ArrayList(wps.filter { !it.isVisible }))
            return true
        }
    }

    companion object {
        private const val MENU_SELECT = 1

        /**
         * Static, so a flag set while no list is shown is seen by the next instance to resume; it
         * resets when the process restarts.
         */
        private var refreshNeeded = false

        /** Makes the list load the waypoints again when it is shown next (e.g. after one was deleted). */
        fun setRefreshNeeded(needed: Boolean) {
            refreshNeeded = needed
        }
    }
}
