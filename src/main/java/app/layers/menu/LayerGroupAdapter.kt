package app.layers.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.LayerGroupItem
import com.miberen.mapapp.ui.LayerLeafItem
import com.miberen.mapapp.ui.LayerListAdapter
import res.ColorRes

/**
 * The rows of the layer menu: a group as its title on the colour of [getItemColor], a layer as
 * its name with a check mark; rows are indented by their depth.
 */
open class LayerGroupAdapter(ctx: Context, inflater: LayoutInflater, layerGroups: List<Any>, isProVersion: Boolean) :
    LayerListAdapter(ctx, inflater, layerGroups, isProVersion) {

    private val defaultColor = ContextCompat.getColor(ctx, ColorRes.item_default)

    private val indent = (16 * ctx.resources.displayMetrics.density).toInt()

    /** The background colour of a group's row. */
    open fun getItemColor(ctx: Context, groupItem: LayerGroupItem): Int = defaultColor

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val view: TextView
        if (item is LayerGroupItem) {
            view = (convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
            view.text = (if (item.id in collapsedIds) "▸ " else "▾ ") + item.title
            view.setBackgroundColor(getItemColor(ctx, item))
        } else {
            view = (convertView ?: inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)) as CheckedTextView
            view.text = (item as LayerLeafItem).getData().toString()
            view.isChecked = item.isChecked
        }
        view.setPadding(indent * (getLevel(position) + 1), view.paddingTop, view.paddingRight, view.paddingBottom)
        return view
    }
}
