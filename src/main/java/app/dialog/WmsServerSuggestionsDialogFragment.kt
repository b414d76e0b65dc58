/*
 * Lets the user pick a WMS server from an index fetched over HTTP and hands the chosen server's
 * URL to the hosting activity. When the view is created, the dialog wires its views, sets up a
 * tile map preview on the base layer and starts loadServers. loadServers parses the JSON on the IO
 * dispatcher, then on the main thread either fills the list or shows a Snackbar. Tapping a row
 * stores it in selectedServer, fills the detail fields, zooms the preview to the server's bounding
 * box and flips the ViewSwitcher to the detail page. Back returns to the list, and confirm passes
 * gcurl to the activity and dismisses.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import res.CommonStrings
import com.miberen.mapapp.R
import com.miberen.mapapp.RegionNames
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class WmsServerSuggestionsDialogFragment: DialogFragment(),
    AdapterView.OnItemClickListener {

    /**
     * Set by onItemClick and read by onConfirmClicked; it stays null until a row is tapped, so
     * confirm does nothing before that.
     */
    private var selectedServer: WmsServerInfo? = null

    //using lateinit as the values for these views are set on view create
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var listView: ListView
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView
    private lateinit var map: TileMapPreviewFragment

    /**
     * Holds either the parsed server list or, with servers null, the exception that stopped the
     * fetch; loadServers checks for null servers to choose the error path.
     */
    private class LoadResult(val servers: ArrayList<WmsServerInfo>?) {
        var error: Throwable? = null
    }

    /**
     * Every field stays null when its key is missing from the server JSON; toString gives the
     * title, or an empty string when there is none.
     */
    private class WmsServerInfo {
        var region: String? = null
        var area: String? = null
        var gcurl: String? = null
        var title: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null
        var abstractText: String? = null

        override fun toString(): String {
            return title ?: ""
        }
    }

    private class WmsServerListAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        servers: ArrayList<WmsServerInfo>
    ): ArrayAdapter<WmsServerInfo>(context, R.layout.wms_server_info, servers) {

        private class ViewHolder {
            lateinit var tvAreaAndRegion: TextView
            lateinit var tvTitle: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                view = inflater.inflate(R.layout.wms_server_info, parent, false)
                holder = ViewHolder().apply {
                    tvAreaAndRegion = view.findViewById(R.id.tvArea)
                    tvTitle = view.findViewById(R.id.tvTitle)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

           // Produces text such as "<region display name>, <area>"; the comma and area are left
           // out when area is null.
           getItem(position)?.let { si ->
               holder.tvAreaAndRegion.text = StringBuilder(RegionNames.getDisplayName(si.region)).apply {
                   si.area?.also { area ->
                       append(", ").append(area)
                   }
               }.toString()
               holder.tvTitle.text = si.title
           }

            return view
        }

    }

    @Throws(JSONException::class)
    private fun getOptString(json: JSONObject, name: String): String? {
        // Returns null for an absent key, where getString alone would throw JSONException.
        return if (json.has(name)) json.getString(name) else null
    }

    private fun fetchServers(): LoadResult {
        var result: LoadResult

        try {
            val httpHelper = HttpRequestHelper()
            // Blocking network call, so it is only reached from the IO dispatcher in loadServers;
            // a null body leaves the list empty rather than failing.
            val serversJSONStr = httpHelper.fetch(RouteApiClient.getWmsIndexUrl(requireContext())).body()
            val servers = ArrayList<WmsServerInfo>()

            serversJSONStr?.also {
                val json = JSONObject(it)
                val jsonServers = json.getJSONArray("wmsindex")
                // Null entries are skipped, but an entry that is not an object or has no server
                // object throws and aborts the whole parse into the catch below.
                for (i in 0 until jsonServers.length()) {
                    if (jsonServers.isNull(i)) continue
                    val obj = jsonServers.get(i) as JSONObject
                    val server = obj.get("server") as JSONObject
                    val si = WmsServerInfo()

                    si.apply {
                        gcurl = getOptString(server, "gcurl")
                        region = getOptString(server, "region")
                        area = getOptString(server, "area")
                        title = getOptString(server, "title")
                        abstractText = getOptString(server, "abstract")
                        crs = getOptString(server, "crs")
                        bbox = getOptString(server, "bbox")
                        formats = getOptString(server, "formats")
                    }

                    // Only servers with a non-blank title are kept; for example, a title of "  "
                    // is dropped.
                    if (si.title != null && !si.title!!.isBlank()) {
                        servers.add(si)
                    }
                }
            }
            result = LoadResult(servers)
        } catch (e: Exception) {
            LogUtil.logException(e)
            result = LoadResult(null).apply {
                error = e
            }
        }
        return result
    }

    private fun onBackClicked(v: View) {
        // Child 0 is the server list page and child 1 is the detail page.
        viewSwitcher.displayedChild = 0
    }

    private fun onConfirmClicked(v: View) {
        // Acts only when a server is selected, it has a gcurl and the activity implements
        // WebViewClickListener; otherwise the dialog stays open.
        selectedServer?.gcurl?.also { gcurl ->
            activity?.also {
                if(it is WebViewDialogFragment.WebViewClickListener) {
                    it.onUrlClicked(gcurl)
                    dialog?.dismiss()
                }
            }
        }
    }

    private fun loadServers() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val result = fetchServers()

            // Views are touched only after switching back to the main thread.
            withContext(Dispatchers.Main) {
                result.servers?.also { servers ->
                    listView.adapter = WmsServerListAdapter(requireContext(), layoutInflater, servers)
                } ?: run {
                    val error = result.error
                    Snackbar.make(
                        viewSwitcher,
                        error?.message ?: this@WmsServerSuggestionsDialogFragment.getString(CommonStrings.msg_smth_went_wrong),
                        Snackbar.LENGTH_LONG

                    ).show()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Window features must be requested before the dialog's content is set, which is why this
        // runs first in onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.wms_extsearch, container, false)

        listView = view.findViewById(R.id.listView)
        viewSwitcher = view.findViewById(R.id.viewsSwitcher)

        view.findViewById<ImageView>(R.id.imageViewBack).setOnClickListener { v ->
            onBackClicked(v)
        }

        tvTitle = view.findViewById(R.id.tvTitle)
        tvAbstract = view.findViewById(R.id.tvAbstract)
        tvCRS = view.findViewById(R.id.tvCRS)
        tvFormats = view.findViewById(R.id.tvFormats)

        view.findViewById<FloatingActionButton>(R.id.fabConfirm).setOnClickListener { v ->
            onConfirmClicked(v)
        }


        // The preview map is a child fragment declared in the inflated layout, so it is looked up
        // through childFragmentManager; the cast fails if that id holds another fragment type.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as TileMapPreviewFragment
        map = mapFragment

        val ctx = requireContext()
        // The non-null assertion makes view creation fail if the base layer id resolves to no
        // tiled layer.
        val layer = LayerManager.getInstance(ctx).run { getTiledMapLayer(ctx, getBaseLayerId()) }!!

        // The map starts centred at 0,0 at the layer's minimum zoom, with grid and marker overlays
        // off, until a server's bbox is shown.
        val params = TileMapPreviewFragment.TileConfig(
            layer,
            0.0,
            0.0,
            layer.minZoomLevel
        )
        params.useMapGridLayer = false
        params.useMarkerLayer = false
        map.initMap(ctx, params)

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        loadServers()

        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The list only ever holds WmsServerInfo items through WmsServerListAdapter, so this cast
        // matches what the adapter supplies.
        selectedServer = listView.getItemAtPosition(position) as WmsServerInfo
        selectedServer?.also { si ->
            tvTitle.text = si.title
            tvAbstract.text = si.abstractText
            tvCRS.text = si.crs
            tvFormats.text = si.formats

            // A server without a bbox leaves the map at whatever view it last had.
            si.bbox?.also { bboxStr ->
                map.zoomToBBox(BBox84.parse(bboxStr))
            }

            // Shows the detail page now that its fields are filled.
            viewSwitcher.displayedChild = 1
        }
    }
}
