/*
 * Hosts a three-page `ViewPager` of layer lists under a button bar for close, reset, adding a user
 * map and clearing overlays. Subclasses supply the pages through `createAdapter`. The selected tab
 * is saved to private preferences in `onPause` and restored in `onCreateView`. Changing the page
 * swaps the button bar between page 0's set and the set shared by all other pages. Child lists
 * call back into `dismiss` and `updateClearButton`. `dismiss` removes whatever fragment is
 * registered under `FRAG_TAG` in the activity's fragment manager.
 */
package app.layers.menu

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapOverlaysListTabFragment
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIdsA
import com.miberen.mapapp.ResourceIdsF

abstract class MultilevelLayerToggleFragment : Fragment(), ViewPager.OnPageChangeListener {

    /**
     * Read from the arguments in `onCreate`; stays 0 when there are no arguments or no
     * "mapview_id" entry.
     */
    private var mapViewId = 0
    /**
     * Assigned in `onCreateView`; until then it is null, so the `?.` calls do nothing.
     */
    private var mapView: MapActivity? = null

    private lateinit var viewPager: ViewPager
    private lateinit var buttonViewSwitcher: ViewSwitcher
    private lateinit var clearMapButton: Button

    /**
     * Uses `requireActivity`, which throws when the fragment is detached.
     */
    private fun getPrefs(): SharedPreferences {
        val ctx = requireActivity()
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    abstract class LayerTabsAdapter(
        private val context: Context, fm: FragmentManager
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val tabFragment by lazy {
            MapOverlaysListTabFragment()
        }

        private fun getTabFragment(): Fragment = tabFragment

        override fun getCount() = 3

        override fun getItem(position: Int): Fragment = getTabFragment()

        /**
         * Positions 1 and 2 have their own titles; 0 and any other position use the map-layers
         * title.
         */
        override fun getPageTitle(position: Int): CharSequence {
            val titleId: Int = when (position) {
                1 -> ResourceIdsF.overlays
                2 -> ResourceIdsF.mapOverlays
                else -> ResourceIdsF.mapLayers
            }
            return context.getString(titleId)
        }
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onResetClicked(view: View) {
        // Resets the layers, then closes the toggle.
        mapView?.resetLayers(-1)
        dismiss()
    }

    /**
     * Clears the remaining overlays from the map.
     */
    private fun onClearMapClicked(view: View) {
        mapView?.clearOverlays(-1)

        // Assumes the adapter is a `LayerTabsAdapter`, which `onCreateView` installs via
        // `createAdapter`.
        val tabAdapter = viewPager.adapter as LayerTabsAdapter
        val adapterFragment = tabAdapter.getItem(viewPager.currentItem)
        // Refreshes the current page so it no longer shows overlays as active: a list page drops
        // its selection, and the overlay tab rebuilds its adapter.
        if (adapterFragment is OverlaysFragment) {
            adapterFragment.clearSelection()
        } else if (adapterFragment is MapOverlaysListTabFragment) {
            adapterFragment.refreshAdapter()
        }
        // Disabled because nothing remains to clear; `updateClearButton` enables it again.
        clearMapButton.isEnabled = false
    }

    fun dismiss() {
        // Does nothing without an activity or when no fragment carries the tag; `commit` schedules
        // the removal rather than running it at once.
        val fm = activity?.supportFragmentManager ?: return
        val f = fm.findFragmentByTag(FRAG_TAG)
        if (f != null) fm.beginTransaction().remove(f).commit()
    }

    fun updateClearButton() {
        // Enabled when the overlay manager reports at least one active overlay id; otherwise
        // enabled only if the map view has a tiled overlay. For example, an empty id list and no
        // tiled overlay disables it. Nothing changes when `mapView` is null.
        mapView?.let { ma ->
            val enableClearBtn: Boolean
            val brandableOverlaysSrv = ma.getOverlayManager()
            val activeBrandableOverlays = brandableOverlaysSrv?.getActiveOverlayIds()
            enableClearBtn = if (activeBrandableOverlays != null && activeBrandableOverlays.isNotEmpty()) {
                true
            } else {
                val tol = ma.mapView
                tol?.tiledOverlay != null
            }
            clearMapButton.isEnabled = enableClearBtn
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mapViewId = it.getInt("mapview_id", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Must precede `updateClearButton` below, which reads `mapView`; the cast throws if the
        // host is not a `MapActivity`.
        mapView = activity as MapActivity?
        val rootView = inflater.inflate(ResourceIdsA.fragmentLayerToggle, container, false)

        viewPager = rootView.findViewById<ViewPager>(ResourceIds.viewPager).apply {
            // Keeps all three pages alive while paging.
            offscreenPageLimit = 3
            adapter = createAdapter(requireContext(), childFragmentManager)
        }

        buttonViewSwitcher = rootView.findViewById(ResourceIds.buttonViewSwitcher)

        val closeButton: Button = rootView.findViewById(ResourceIds.btClose)
        closeButton.setOnClickListener { onCloseClicked(it) }

        val resetButton: Button = rootView.findViewById(ResourceIds.btReset)
        resetButton.setOnClickListener { onResetClicked(it) }

        // a map of the user's: a WMS layer or a folder of tiles
        rootView.findViewById<Button>(com.miberen.mapapp.R.id.btAddMap).setOnClickListener {
            // Closes the toggle before the add-map choice is shown.
            dismiss()
            mapView?.let { UserLayerAdder(it).showChoice() }
        }

        clearMapButton = rootView.findViewById(ResourceIds.btClearMap)
        clearMapButton.setOnClickListener { onClearMapClicked(it) }
        // Sets the initial state now that `mapView` is known.
        updateClearButton()

        // Registered before the saved tab is restored, so restoring a tab other than 0 also
        // switches the button bar.
        viewPager.addOnPageChangeListener(this)

        val prefs = getPrefs()
        // Falls back to tab 0 when nothing has been saved yet.
        viewPager.currentItem = prefs.getInt(TAG_SELECTED_TAB, 0)

        // A companion field, so it is shared by every instance of every subclass.
        viewVisible = true
        return rootView
    }

    abstract fun createAdapter(ctx: Context, fm: FragmentManager): LayerTabsAdapter

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration made in `onCreateView`.
        viewPager.removeOnPageChangeListener(this)
        viewVisible = false
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // do nothing.
    }

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing.
    }

    override fun onPageSelected(position: Int) {
        // Page 0 shows button child 0, and every other page shows child 1; the checks skip setting
        // a child that is already shown.
        if (position == 0) {
            if (buttonViewSwitcher.displayedChild != 0) {
                buttonViewSwitcher.displayedChild = 0
            }
        } else {
            if (buttonViewSwitcher.displayedChild != 1) {
                buttonViewSwitcher.displayedChild = 1
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Read back in `onCreateView` the next time the view is built.
        val prefs = getPrefs()
        val spe = prefs.edit()
        spe.putInt(TAG_SELECTED_TAB, viewPager.currentItem)
        spe.apply()
    }

    companion object {
        private var viewVisible = false
        private const val PREFS_NAME = "dlg_toggle_layers_germany"
        private const val TAG_SELECTED_TAB = "selected_tab"
        private const val FRAG_TAG = "layerToggle"
    }
}
