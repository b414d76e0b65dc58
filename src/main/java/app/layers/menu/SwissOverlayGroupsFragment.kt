/*
 * Builds the Swiss overlay menu as a tree: createExtraItems puts one top group over seven category
 * groups, and fills each category with the fitting overlays that its filter object accepts. Each
 * filter keeps a layer only when the layer's class name is in one of the companion lists.
 * createListAdapter then hands the resulting top groups to SwissLayerGroupAdapter, whose colouring
 * depends on the ids and types assigned here. The companion lists are the only shared state, and
 * the filters only read them.
 */
package app.layers.menu

import android.content.Context
import android.view.LayoutInflater
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.overlays.SwissWMSGeoOverlayBase
import com.miberen.mapapp.overlays.SwissWMTSGeoOverlayBase
import com.miberen.mapapp.ui.LayerGroupItem
import com.miberen.mapapp.layers.MenuStringIds

/**
 * Overlay groups fragment listing the Swiss overlays.
 *
 */
class SwissOverlayGroupsFragment : OverlaysFragment() {

    /**
     * Returns a one-element list, so the whole tree hangs off a single top group with id 3000, and
     * the categories take ids 3001 to 3007. A layer whose class name is in none of the lists lands
     * in no group. A class name placed in two lists would make that layer appear in both
     * categories.
     */
    override fun createExtraItems(ctx: Context, fittingOverlays: List<LayerManager.LayerInfo>): List<LayerGroupItem> {
        // Called on every build, before any group is created, so the flag is set again each time
        // the extra items are rebuilt.
        setShowSrs(false)

        // top group (type left at its default), holding one expandable group (type 3) per overlay category
        val mte = LayerGroupItem(getString(MenuStringIds.overlays), 3000L)

        // Each category group is created with type 3. In SwissLayerGroupAdapter an id such as 3001
        // is neither 200 nor 201, so colouring falls to the type check and returns highlightColor.
        // The group is added even when toLayerItems yields no items for its filter.
        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.trails),
                3001L,
                3).also { trailsGroup ->
            trailsGroup.addChildren(fittingOverlays.toLayerItems(TrailLayerFilter))
        })

        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.winter),
                3002L,
                3).also { winterGroup ->
            winterGroup.addChildren(fittingOverlays.toLayerItems(WinterLayerFilter))
        })

        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.transport),
                3003L,
                3).also { transportGroup ->
            transportGroup.addChildren(fittingOverlays.toLayerItems(TransportLayerFilter))
        })

        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.nature),
                3004L,
                3).also { natureGroup ->
            natureGroup.addChildren(fittingOverlays.toLayerItems(NatureLayerFilter))
        })

        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.place_names),
                3005L,
                3).also { namesGroup ->
            namesGroup.addChildren(fittingOverlays.toLayerItems(NameLayerFilter))
        })

        // Group 3006 follows the same pattern, keyed on boundaryOverlays through
        // BoundaryLayerFilter.
        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.boundaries),
                3006L,
                3).also { bndyGroup ->
            bndyGroup.addChildren(fittingOverlays.toLayerItems(BoundaryLayerFilter))
        })

        // Group 3007 is the last category built, keyed on airOverlays through AirLayerFilter.
        mte.addChild(LayerGroupItem(ctx.getString(MenuStringIds.aviation),
                3007L,
                3).also { airGroup ->
            airGroup.addChildren(fittingOverlays.toLayerItems(AirLayerFilter))
        })

        // Only the top group is returned; the seven categories reach the menu solely as its
        // children.
        return listOf(mte)
    }

    /**
     * topGroups and isProVersion are passed through unchanged. Returning a different adapter would
     * drop the id- and type-based colouring that the groups built above rely on.
     */
    override fun createListAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        topGroups: List<Any>,
        isProVersion: Boolean
    ): LayerGroupAdapter {
        // This adapter's colouring keys on the ids and types built in createExtraItems.
        return SwissLayerGroupAdapter(ctx, inflater, topGroups, isProVersion)
    }

    /**
     * Filter trail based layers.
     */
    private object TrailLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        /**
         * Matching uses the exact fully qualified name from Class.name. For example, a subclass of
         * SwissWanderwegeOverlay has a different name and is not matched unless that name is added
         * to trailOverlays.
         */
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in trailOverlays
        }
    }

    /**
     * Filter winter/snow based layers.
     */
    private object WinterLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in winterOverlays
        }
    }

    /**
     * Filter transport based layers.
     */
    private object TransportLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in transportOverlays
        }
    }

    /**
     * Filter nature based layers.
     */
    private object NatureLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in natureOverlays
        }
    }

    /**
     * Filter place name layers.
     */
    private object NameLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in nameOverlays
        }
    }

    /**
     * Same test as the other filters, keyed on boundaryOverlays; a layer is kept only when its
     * class name is one of the three boundary names.
     */
    private object BoundaryLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in boundaryOverlays
        }
    }

    /**
     * Same test keyed on airOverlays; a layer is kept only when its class name is one of the three
     * aviation names.
     */
    private object AirLayerFilter : (LayerManager.LayerInfo) -> Boolean {
        override fun invoke(p1: LayerManager.LayerInfo): Boolean {
            return (p1.className ?: false) in airOverlays
        }
    }

    /**
     * Each list is built once, from the Class.name of the overlay types, and is private to this
     * fragment. The filters only test membership, so the order within a list does not change which
     * layers match. Adding an overlay to a category means adding its class name to the matching
     * list here.
     */
    companion object {
        /**
         * The class names of all available Swiss trail overlays.
         */
        private val trailOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissWanderwegeOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissWanderlandOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissVelolandOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissMTBLandOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissSkatingLandOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissSperrungenWanderwegOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissSperrungenVeloOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissSperrungenMTBOverlay::class.java.name,
        )

        /**
         * The class names of all available Swiss winter overlays.
         */
        private val winterOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissSkiRoutenOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissSchneeSchuhWandernOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissSchneeSchuhRoutenOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissHangneigung30Overlay::class.java.name,
        )

        /**
         * The class names of all available Swiss transport overlays.
         */
        private val transportOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissGewaesserNetzverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissStrassenUndWegeOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissEisenbahnOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissSeilbahnenOverlay::class.java.name,
        )

        /**
         * The class names of all available Swiss nature overlays.
         */
        private val natureOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissProNatureSchutzgebieteOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissWildtierSchutzgebieteOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissWildruhezonenOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissSchiessUndGefahrenzonenOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissOEVHaltestellenOverlay::class.java.name,
        )

        /**
         * The class names of all available Swiss place name overlays.
         */
        private val nameOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissNames3DOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissRegioNamesOverlay::class.java.name,
        )

        /**
         * The class names of all available Swiss boundary overlays.
         */
        private val boundaryOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissCadastralWebMapOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissBezirksgrenzenOverlay::class.java.name,
            SwissWMTSGeoOverlayBase.SwissGemeindegrenzenOverlay::class.java.name,
        )

        /**
         * The class names of all available Swiss air overlays.
         */
        private val airOverlays = listOf(
            SwissWMTSGeoOverlayBase.SwissAirAndHeliportsOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissFlugplatzHindernisseOverlay::class.java.name,
            SwissWMSGeoOverlayBase.SwissHindernisBegrenzungsflaechenAirOverlay::class.java.name,
        )
    }
}
