/*
 * Supplies a two-page tab adapter for the layer screen. Page 0 is the layer menu, page 1 is the
 * overlay groups fragment, and any other position is left to the base adapter.
 */
package app.layers.menu

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class LayerTabsFragment : MultilevelLayerToggleFragment() {

    override fun createAdapter(ctx: Context, fm: FragmentManager): MultilevelLayerToggleFragment.LayerTabsAdapter {
        return LayerPagerAdapter(ctx, fm)
    }

    class LayerPagerAdapter(ctx: Context, fm: FragmentManager) : MultilevelLayerToggleFragment.LayerTabsAdapter(ctx, fm) {

        /**
         * lazy creates each fragment on the first getItem call, then returns that same instance
         * for later calls on this adapter.
         */
        private val menuFragment: Fragment by lazy { LayerMenuProvider() }
        private val infoFragment : Fragment by lazy { SwissOverlayGroupsFragment() }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> return  menuFragment
                1 -> return infoFragment
                else -> super.getItem(position)
            }
        }

        /**
         * The id equals the position, so each page keeps a fixed id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
