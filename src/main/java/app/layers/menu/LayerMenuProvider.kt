/*
 * Builds the layer menu tree. It makes one top-level group for topographic maps, whose leaves are
 * layers matched by fully qualified class name. Five subgroups are nested beneath it (10k scale,
 * relief, aviation, geology, historical), and each is filled the same way from its own list of
 * names in the companion. It also supplies the highlighting adapter that draws the groups.
 */
package app.layers.menu

import android.content.Context
import android.view.LayoutInflater
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.layers.SwissGeoLayerBase
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.ui.LayerGroupItem
import res.R
import java.util.HashMap

class LayerMenuProvider : BaseLayersFragment() {

    /**
     * Each list holds JVM class names taken from ::class.java.name, so a layer joins a group only
     * when its key string equals one of these names exactly. Renaming or moving a layer class
     * changes its name and drops it from the menu.
     */
    companion object {

        private val topoLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissTopoMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissTLMMapsLayer::class.java.name,
            AtlTileCacheInfo.OCMTCInfo::class.java.name,
            AtlTileCacheInfo.OutdoorsTCInfo::class.java.name,
            SwissGeoLayerBase.SwissImageMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLandeskarteWinterMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLandeskarteGrauMapsLayer::class.java.name,
        )

        /**
         * A name placed both here and in another list would show in both groups, because each
         * group filters the full layer list on its own.
         */
        private val topo10kLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissLandeskarte10kMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLandeskarte25kMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLandeskarte50kMapsLayer::class.java.name
        )

        private val reliefLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissBasisKarteReliefMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissGelaendemodellSwissAltMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissOberflaechenmodellSurfaceMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissOberflaechenmodellLFIMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissBathy3DMapsLayer::class.java.name
        )

        private val aviationLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissLuftfahrtkarteICAOMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissMILPilotChartMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLuftraumSperrZonenMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissSegelflugMapsLayer::class.java.name
        )

        private val geologyLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissGeologie500MapsLayer::class.java.name,
            SwissGeoLayerBase.SwissGeologischerAtlasMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissGeocoverVectorMapsLayer::class.java.name
        )

        private val historicalLayerClassNames: List<String> = listOf(
            SwissGeoLayerBase.SwissHiksDufourMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissSiegfriedMapsLayer::class.java.name,
            SwissGeoLayerBase.SwissLuftbild1946MapsLayer::class.java.name
        )
    }

    /**
     * The layer list is scanned once per group, six times in all, and each scan tests a layer's
     * key against that group's names.
     */
    override fun createExtraItems(ctx: Context, mapLayers: List<LayerManager.LayerInfo>): List<LayerGroupItem> {
        val lookUpMap = HashMap<String, LayerManager.LayerInfo>().apply {
            for (l in mapLayers) {
                l.key?.let { this[it] = l }
            }
        }

        val groupTopoMaps = LayerGroupItem(ctx.getString(R.string.group_topo_maps), 2000L).apply {
            // A layer with a null key yields contains(null), which is false for these lists, so
            // layers without a key join no group.
            setLeafItems(mapLayers.toLayerItems { topoLayerClassNames.contains(it.key ?: null) })

            // The second argument differs per group, counting up from 2000L on the parent.
            // Subgroups set maxBranchLevels to 3, while the parent keeps the constructor's
            // default.
            val group10k = LayerGroupItem(ctx.getString(R.string.group_topo_maps_10k), 2001L, maxBranchLevels = 3)
            group10k.setLeafItems(mapLayers.toLayerItems { topo10kLayerClassNames.contains(it.key ?: null) })
            addChild(group10k)

            val groupRelief = LayerGroupItem(ctx.getString(R.string.group_relief), 2002L, maxBranchLevels = 3)
            groupRelief.setLeafItems(mapLayers.toLayerItems { reliefLayerClassNames.contains(it.key ?: null) })
            addChild(groupRelief)

            val groupAviation = LayerGroupItem(ctx.getString(R.string.group_aviation_maps), 2003L, maxBranchLevels = 3)
            groupAviation.setLeafItems(mapLayers.toLayerItems { aviationLayerClassNames.contains(it.key ?: null) })
            addChild(groupAviation)

            val groupGeology = LayerGroupItem(ctx.getString(R.string.group_geology), 2004L, maxBranchLevels = 3)
            groupGeology.setLeafItems(mapLayers.toLayerItems { geologyLayerClassNames.contains(it.key ?: null) })
            addChild(groupGeology)

            val groupHistorical = LayerGroupItem(ctx.getString(R.string.group_historical), 2005L, maxBranchLevels = 3)
            groupHistorical.setLeafItems(mapLayers.toLayerItems { historicalLayerClassNames.contains(it.key ?: null) })
            addChild(groupHistorical)
        }

        // Only the topo group is returned; its subgroups reach the menu through addChild, not as
        // separate top-level items.
        val items = listOf(groupTopoMaps)

        return items
    }

    /**
     * The groups and isProVersion are passed unchanged to HighlightedLayerAdapter, which decides
     * how they are shown.
     */
    override fun createListAdapter(ctx: Context, inflater: LayoutInflater, topGroups: List<Any>, isProVersion: Boolean): LayerGroupAdapter {
        return HighlightedLayerAdapter(ctx, inflater, topGroups, isProVersion)
    }
}
