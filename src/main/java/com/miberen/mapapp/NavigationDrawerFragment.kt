/*
 * Builds the navigation drawer: onCreateView assembles a fixed, ordered list of MenuItem2 entries
 * and separators, NavigationAdapter displays it, and onItemClick maps a tapped item's id to a
 * Runnable for the hosting TileMapActivity's runNavigationAction. Both the click path and the
 * about trigger cast the activity to TileMapActivity, so the fragment must be hosted by one. The
 * sign-in entry is added only when CacheDirProvider.isMounted returns false. It is remembered so
 * that removeSignInItem can drop it later. Row icons come from iconRes unless a MenuItem2 subclass
 * overrides getIcon.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import res.CommonStrings
import com.miberen.mapapp.shapes.ShapeListFragmentActivity

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    companion object

    private lateinit var listView: ListView
    /**
     * When non-null at view creation, this item is placed first in the list.
     */
    private var extraItem: MenuItem2? = null
    /**
     * Set only when the sign-in entry was actually added, so removeSignInItem knows which row to
     * remove; otherwise it stays null.
     */
    private var signInItem: MenuItem2? = null

    @LayoutRes
    private var layoutId = LayoutIds.navigation_drawer

    /**
     * Assigned in onCreateView, so removeSignInItem and onItemClick must only run after the view
     * has been created.
     */
    private lateinit var adapter: NavigationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IntentTargetResolver[requireContext()]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(layoutId, container, false)

        // The safe call skips layouts without this view, and the listener consumes touch events on
        // it, routing them to the about screen through the activity.
        view.findViewById<View>(ViewIds.about_trigger)?.setOnTouchListener { _, _ ->
            showAboutFromActivity()
            true
        }

        listView = view.findViewById(ViewIds.nav_drawer_list)

        val context = requireContext()
        val act = requireActivity()

        // The ids given here are the keys onItemClick switches on, and the insertion order is the
        // drawer's display order.
        val items = ArrayList<MenuItem2>()
        extraItem?.let { items.add(it) }
        items += MenuItem2(
            context,
            1,
            StringIds.nav_item_1,
            DrawableIds.ic_nav_item_1
        )

        items += SeparatorItem()

        items += MenuItem2(
            context,
            2,
            StringIds.nav_item_2,
            DrawableIds.ic_nav_item_2
        )

        items += MenuItem2(
            context,
            3,
            StringIds.nav_item_3,
            DrawableIds.ic_nav_item_3
        )

        items += MenuItem2(
            context,
            4,
            StringIds.nav_item_4,
            DrawableIds.ic_nav_item_4
        )

        items += SeparatorItem()

        items += MenuItem2(
            context,
            5,
            StringIds.nav_item_5,
            DrawableIds.ic_nav_item_5
        )

        items += MenuItem2(
            context,
            7,
            StringIds.nav_item_7,
            DrawableIds.ic_nav_item_7
        )

        items += SeparatorItem()

        items += MenuItem2(
            context,
            9,
            StringIds.nav_item_9,
            DrawableIds.ic_nav_item_9
        )

        items += SeparatorItem()

        // Id 14 maps to CacheDirProvider.showInfo in onItemClick, and the item is stored so it can
        // be removed from the adapter later.
        if (!CacheDirProvider.isMounted(act.application)) {
            MenuItem2(
                context,
                14,
                CommonStrings.nav_item_14,
                DrawableIds.ic_nav_item_14
            ).also {
                signInItem = it
                items += it
            }
        }

        resources.getBoolean(BoolIds.nav_drawer_flag)
        items += MenuItem2(
            context,
            10,
            StringIds.nav_item_10,
            DrawableIds.ic_nav_item_10
        )

        items += MenuItem2(
            context,
            11,
            StringIds.nav_item_11,
            DrawableIds.ic_nav_item_11
        )

        items += SeparatorItem()

        items += MenuItem2(
            context,
            12,
            StringIds.nav_item_12,
            DrawableIds.ic_nav_item_12
        )

        // ArrayAdapter is backed by this same list, so later adapter.remove calls change it
        // directly.
        adapter = NavigationAdapter(act, act.layoutInflater, items)
        listView.adapter = adapter
        // The fragment itself handles taps; see onItemClick.
        listView.onItemClickListener = this

        return view
    }

    /**
     * Removes the 'sign-in' item from the menu.
     */
    fun removeSignInItem() {
        // ArrayAdapter.remove leaves the list unchanged when the item is already gone, so repeated
        // calls only re-notify the list view.
        signInItem?.let {
            adapter.remove(signInItem)
            adapter.notifyDataSetChanged()
        }
    }

    fun noop() {

    }

    /**
     * Plain row data: id is the click key used in onItemClick, title is the shown text, iconRes is
     * the start drawable used when getIcon returns null, and type selects the row layout and
     * whether the row is enabled.
     */
    open class MenuItem2(val id: Int, val title: String?, val iconRes: Int, val type: ItemType = ItemType.ENTRY) {

        enum class ItemType {
            HEADER,
            ENTRY,
            SEPARATOR
        }

        /**
         * Resolves the title string immediately, so the text is fixed when the item is created.
         */
        constructor(ctx: Context, id: Int, @StringRes titleRes: Int, iconRes: Int) : this(
            id,
            ctx.getString(titleRes),
            iconRes
        )

        /**
         * Returns null here, so rows fall back to iconRes; a subclass can supply a drawable
         * instead.
         */
        open fun getIcon(ctx: Context): Drawable? = null
    }

    /**
     * Id -1 matches no branch in onItemClick, and isEnabled returns false for the SEPARATOR type,
     * so these rows cannot be selected.
     */
    class SeparatorItem : MenuItem2(-1, null, -1, ItemType.SEPARATOR)

    private fun createAboutRunnable(): Runnable {
        return Runnable { startActivity(Intent(context, AboutActivity::class.java)) }
    }

    /**
     * Only works when the hosting activity is a TileMapActivity.
     */
    private fun showAboutFromActivity() {
        (activity as TileMapActivity).runNavigationAction(createAboutRunnable())
    }

    private class NavigationAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        objects: ArrayList<MenuItem2>
    ) :
        ArrayAdapter<MenuItem2>(
            context,
            LayoutIds.nav_drawer_entry,
            objects
        ) {

        /**
         * Must equal the range of getItemViewType, which returns 0 for HEADER or null items, 1 for
         * ENTRY and 2 for SEPARATOR. Keeping them in step lets ListView hand getView only recycled
         * rows of the same layout.
         */
        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)?.type) {
                MenuItem2.ItemType.ENTRY -> 1
                MenuItem2.ItemType.SEPARATOR -> 2
                else -> 0
            }
        }

        /**
         * A null item counts as enabled, because null differs from SEPARATOR.
         */
        override fun isEnabled(position: Int): Boolean {
            with(getItem(position)) {
                return this?.type != MenuItem2.ItemType.SEPARATOR
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A null item is rendered as a separator.
            return when (item?.type ?: MenuItem2.ItemType.SEPARATOR) {
                MenuItem2.ItemType.ENTRY -> {
                    (convertView
                        ?: inflater.inflate(
                            LayoutIds.nav_drawer_entry,
                            parent,
                            false
                        )).apply {
                        // The entry layout must contain a TextView with id android.R.id.text1.
                        with(findViewById(android.R.id.text1) as TextView) {
                            text = item?.title
                            val icon = item?.getIcon(this@NavigationAdapter.context)
                            if (null != icon) {
                                setCompoundDrawablesWithIntrinsicBounds(
                                    icon,
                                    null,
                                    null,
                                    null
                                )
                            } else {
                                // When iconRes is 0 no icon is drawn, which also clears any
                                // drawable left on a recycled row.
                                setCompoundDrawablesWithIntrinsicBounds(
                                    item?.iconRes ?: 0,
                                    0,
                                    0,
                                    0
                                )
                            }
                        }
                    }
                }

                MenuItem2.ItemType.SEPARATOR -> {
                    (convertView
                        ?: inflater.inflate(
                            LayoutIds.nav_drawer_separator,
                            parent,
                            false
                        ))
                }

                else -> {
                    convertView!!
                }
            }
        }
    }

    /**
     * Position indexes the adapter, so it also covers the optional extra item at the top.
     */
    override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {

        val act = activity as TileMapActivity

        val item = adapter.getItem(position) ?: return

        // Ids with no branch, such as a separator's -1, yield null and trigger no action.
        val runnable: Runnable? = when (item.id) {
            1 -> Runnable { act.onNavItem1Selected() }
            2 -> Runnable { act.onNavItem2Selected() }
            3 -> Runnable { act.onNavItem3Selected() }
            4 -> Runnable { act.onNavItem4Selected() }
            5 -> Runnable { act.onNavItem5Selected() }
            // Item 6 gets an action only while the activity reports it available; otherwise the
            // tap falls to the header check below.
            6 -> if (act.isNavItem6Available()) {
                Runnable { act.onNavItem6Selected() }
            } else {
                null
            }
            7 -> Runnable { act.onNavItem7Selected() }
            0 -> createAboutRunnable()
            9 -> Runnable { act.onNavItem9Selected() }
            10 -> Runnable { act.onNavItem10Selected() }
            // Item 11 always passes 0 to its handler.
            11 -> Runnable { act.onNavItem11Selected(0) }
            12 -> Runnable { act.onNavItem12Selected() }
            14 -> Runnable { CacheDirProvider.showInfo(act) }
            15 -> Runnable { noop() }
            16 -> Runnable { act.startActivity(Intent(act, ShapeListFragmentActivity::class.java)) }
            else -> null
        }
        // An unmatched HEADER item still calls runNavigationAction, with null; unmatched items of
        // other types do nothing.
        if (null != runnable) {
            act.runNavigationAction(runnable)
        } else if (item.type == MenuItem2.ItemType.HEADER) {
            act.runNavigationAction(null)
        }
    }
}
