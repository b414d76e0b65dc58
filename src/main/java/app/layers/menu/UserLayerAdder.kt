package app.layers.menu

import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.capabilities.CapabilitiesDocument
import app.capabilities.LayerInfoDialogFragment
import app.capabilities.WmsCapabilitiesReader
import app.coords.DialogHelper
import app.dialog.TextInputDialog
import app.dialog.WmsServerSuggestionsDialogFragment
import app.geo.Filter
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.LocalCacheMapLayer
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proj.ProjectionBoundsParser
import res.CommonStrings
import java.io.File

/**
 * Adds a map of the user's, from the layer menu: a layer of a WMS service (from the WMS index's
 * suggestions, [WmsServerSuggestionsDialogFragment], or a typed capabilities url) or a typed
 * folder of z/x/y tiles. It is stored as a user layer and shown as the base map. The map screen
 * hands on the suggestion's url and the typed text.
 */
class UserLayerAdder(private val activity: MapActivity) {

    /** The ways to add a map: the WMS suggestions, a WMS url, a folder of tiles. */
    fun showChoice() {
        AlertDialog.Builder(activity).setTitle(R.string.add_map).setItems(R.array.add_map_choices) { _, which ->
            if (which == 0) {
                DialogHelper.showDialogFragment(activity, WmsServerSuggestionsDialogFragment())
            } else {
                DialogHelper.showDialogFragment(activity, TextInputDialog().apply {
                    arguments = Bundle().apply {
                        putInt("action", if (which == 1) ACTION_WMS_URL else ACTION_TILE_FOLDER)
                        putString("name.hint", this@UserLayerAdder.activity.getString(if (which == 1) R.string.wms_url_hint else R.string.tile_folder_hint))
                    }
                })
            }
        }.show()
    }

    /** The text typed for [action]; false (with the field's error) for a folder that isn't there. */
    fun onTextEntered(action: Int, editText: EditText, text: String): Boolean {
        if (action == ACTION_WMS_URL) readCapabilities(text)
        if (action != ACTION_TILE_FOLDER) return true
        // the zoom levels are the folder's numbered subfolders
        val zooms = File(text).list()?.mapNotNull { it.toIntOrNull() }.orEmpty()
        val config = TiledMapLayer.InitConfig(text, File(text).name, text, null, zooms.minOrNull() ?: 0,
            zooms.maxOrNull() ?: ScreenTileMapView2.MAX_ZOOM, 256, true, true)
        var error: String? = null
        val layer = LocalCacheMapLayer().apply { initLayer(activity, config) { _, msg -> error = msg } }
        error?.let {
            editText.error = it
            return false
        }
        store(layer, text, null)
        return true
    }

    /** Reads the capabilities at [url] and offers the service's layers: one to add, or its info. */
    fun readCapabilities(url: String) {
        activity.lifecycleScope.launch {
            val caps = withContext(Dispatchers.IO) { WmsCapabilitiesReader().readCapabilities(url) }
            val configs = caps?.capabilities?.getQueryableLayers()?.mapNotNull { wmsConfig(caps, it) }.orEmpty()
            if (configs.isEmpty()) {
                Toast.makeText(activity, CommonStrings.msg_smth_went_wrong, Toast.LENGTH_LONG).show()
                return@launch
            }
            var checked = 0
            val dialog = AlertDialog.Builder(activity).setTitle(caps?.service?.title)
                .setSingleChoiceItems(configs.map { it.label }.toTypedArray(), 0) { _, which -> checked = which }
                .setPositiveButton(R.string.add) { _, _ -> store(wmsLayer(configs[checked]), configs[checked].path, configs[checked].wmsExtra) }
                .setNeutralButton(R.string.details, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // the layer's info keeps the list open
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                wmsLayer(configs[checked]).getLayerList(activity)?.firstOrNull()?.let {
                    DialogHelper.showDialogFragment(activity, LayerInfoDialogFragment.newInstance(it.url, it.layerName))
                }
            }
        }
    }

    private fun wmsLayer(config: CustomWMSTiledMapLayer.WmsInitConfig) =
        CustomWMSTiledMapLayer().apply { initLayer(activity, config, null) }

    /**
     * How [layer] of the service [caps] is shown: its GetMap images in Web Mercator (else
     * EPSG:4326) as PNG (else the first image format the app reads); null if it has none of these.
     */
    private fun wmsConfig(caps: CapabilitiesDocument, layer: CapabilitiesDocument.Capabilities.LayerInfo): CustomWMSTiledMapLayer.WmsInitConfig? {
        val capabilities = caps.capabilities ?: return null
        val crs = listOf(3857, 4326).firstOrNull { code -> layer.crs.any { CacheDirProvider.epsgCodeOf(it) == code } } ?: return null
        val formats = capabilities.supportedImageFormats
        val format = if ("image/png" in formats) "image/png" else formats.firstOrNull() ?: return null
        val getMapUrl = capabilities.getMapHref() ?: return null
        val name = layer.name ?: return null
        val bbox = layer.boundingBox ?: capabilities.rootLayer?.boundingBox ?: BBox84.WORLD
        val bounds = layer.filter ?: Filter().fromBox(bbox)
        val extra = CustomWMSTiledMapLayer.WmsExtra(caps.version ?: return null, crs, caps.url, getMapUrl, name, "", format,
            ProjectionBoundsParser(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY), bbox)
        return CustomWMSTiledMapLayer.WmsInitConfig(extra, layer.title ?: name, "wms_" + Integer.toHexString((getMapUrl + name).hashCode()),
            CacheDirProvider.getCacheRoot(activity).path, 0, ScreenTileMapView2.MAX_ZOOM)
    }

    /** Stores the user layer and shows it as the base map. */
    private fun store(layer: TiledMapLayer, path: String?, extra: CustomWMSTiledMapLayer.WmsExtra?) {
        LayerManager.getInstance(activity).addUserLayer(layer, path, extra)?.let { activity.setMapLayer(it) }
    }

    companion object {
        /** The TextInputDialog's actions: the typed url of a WMS service's capabilities, a folder of tiles. */
        const val ACTION_WMS_URL = 2401
        const val ACTION_TILE_FOLDER = 2402
    }
}
