package app.layers.menu

import android.content.Context
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.LayerGroupItem
import res.ColorRes

/**
 * Swiss specific implementation of a [LayerGroupAdapter].
 *
 */
class SwissLayerGroupAdapter(ctx: Context, inflater: LayoutInflater, layerGroups: List<Any>, isProVersion: Boolean) : LayerGroupAdapter(ctx, inflater, layerGroups, isProVersion) {

    /**
     * Both colours are resolved once, when the adapter is constructed, from the context passed in.
     */
    private val defaultColor = ContextCompat.getColor(ctx, ColorRes.item_default)
    private val highlightColor = ContextCompat.getColor(ctx, ColorRes.item_expandable)

    override fun getItemColor(ctx: Context, groupItem: LayerGroupItem): Int {
        // The id is checked before the type, so items with id 200 or 201 keep the superclass
        // colour even when their type is 3.
        return when (groupItem.id) {
            200L, 201L -> super.getItemColor(ctx, groupItem)
            // overwrite/ignore the default color set in items that are not of the above (standard) types.
            else -> when (groupItem.type) {
                3 -> highlightColor
                else -> defaultColor
            }
        }
    }
}
