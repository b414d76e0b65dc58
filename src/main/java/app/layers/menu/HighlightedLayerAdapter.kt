/*
 * Colors group rows: a group whose id is one of four fixed ids gets the secondary highlight when
 * its type is 3, and the primary highlight otherwise. Every other group takes the parent adapter's
 * color.
 */
package app.layers.menu

import android.content.Context
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.LayerGroupItem
import res.ColorRes

/**
 * An adapter with "highlighted" items for special layers.
 */
class HighlightedLayerAdapter(
    ctx: Context,
    inflater: LayoutInflater,
    layerGroups: List<Any>,
    isProVersion: Boolean
) : LayerGroupAdapter(ctx, inflater, layerGroups, isProVersion) {

    /**
     * Both colors are resolved once, from the construction context.
     */
    private val defaultColor = ContextCompat.getColor(ctx, ColorRes.highlightPrimary)
    private val highlightColor = ContextCompat.getColor(ctx, ColorRes.highlightSecondary)

    /**
     * A group matches when its id equals one of these values.
     */
    private val highlightedGroupIds = longArrayOf(2000, 2001, 2002, 2003).toTypedArray()

    override fun getItemColor(ctx: Context, groupItem: LayerGroupItem): Int {
        return if (highlightedGroupIds.contains(groupItem.id)) {
            if (groupItem.type == 3) {
                highlightColor
            } else {
                defaultColor
            }
        } else {
            super.getItemColor(ctx, groupItem)
        }
    }
}
