package app.layers.menu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog.LayerIconDialog
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.LayerLeafItem
import com.miberen.mapapp.ui.LayerListAdapter

/**
 * A tab of the layer menu: a subtitle over the list of layer groups that [buildItems] makes each
 * time the tab is shown. The list's scroll position and closed groups are kept in the preferences
 * [scrollKey] and [collapsedKey].
 */
abstract class BaseLayerListFragment(private val scrollKey: String, private val collapsedKey: String) : Fragment() {

    private lateinit var contentView: View
    private lateinit var subtitleView: TextView
    private lateinit var listView: ListView
    private var layerListAdapter: LayerListAdapter? = null

    fun getMapActivity() = requireActivity() as MapActivity

    fun getHostActivity(): FragmentActivity = requireActivity()

    fun getContentView() = contentView

    fun getLayerListAdapter() = layerListAdapter

    fun getSubtitleView() = subtitleView

    /** The list of the tab; [isProVersion]: the app is the pro version. */
    abstract fun buildItems(ctx: Context, isProVersion: Boolean): LayerListAdapter

    abstract fun createLeafItem(layerInfo: LayerManager.LayerInfo): LayerLeafItem

    /** Items listed before the groups of the tab, made from its active [layers]. */
    open fun createExtraItems(ctx: Context, layers: List<LayerManager.LayerInfo>): List<Any> = emptyList()

    open fun createListAdapter(ctx: Context, inflater: LayoutInflater, items: List<Any>, isProVersion: Boolean): LayerListAdapter =
        LayerGroupAdapter(ctx, inflater, items, isProVersion)

    open fun updateSubtitle() {
        subtitleView.visibility = View.GONE
    }

    /** Leaves of the layers that pass [filter]. */
    protected fun List<LayerManager.LayerInfo>.toLayerItems(filter: (LayerManager.LayerInfo) -> Boolean) =
        filter(filter).map { createLeafItem(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        subtitleView = TextView(requireContext())
        listView = ListView(requireContext())
        contentView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(subtitleView)
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        return contentView
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // the purchases of the pro version are not in this app: the menu is that of the free version
        val adapter = buildItems(requireContext(), false)
        prefs.getStringSet(collapsedKey, null)?.mapNotNullTo(adapter.collapsedIds) { it.toLongOrNull() }
        adapter.notifyDataSetChanged()
        layerListAdapter = adapter
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> adapter.onItemClick(position) }
        listView.setOnItemLongClickListener { _, _, position, _ -> showLayerIcon(adapter.getItem(position)) }
        listView.setSelection(prefs.getInt(scrollKey, 0))
        updateSubtitle()
    }

    /** A long press on a layer: its icon at the map's centre and zoom, to save or share. */
    private fun showLayerIcon(item: Any?): Boolean {
        val layerInfo = (item as? LayerLeafItem)?.getData() as? LayerManager.LayerInfo ?: return false
        val map = getMapActivity().mapView
        LayerIconDialog().apply {
            arguments = Bundle().apply {
                putParcelable("cp", map.getMapCenter(AGeoPoint()))
                putInt("zoom", map.zoomLevel)
                putLong("tc_id", layerInfo.id)
            }
        }.show(parentFragmentManager, "layerIcon")
        return true
    }

    override fun onPause() {
        super.onPause()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putInt(scrollKey, listView.firstVisiblePosition)
            .putStringSet(collapsedKey, layerListAdapter?.collapsedIds?.map { it.toString() }?.toSet())
            .apply()
    }
}
