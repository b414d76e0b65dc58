/*
 * Builds a dialog for choosing a bulk-downloadable layer and an upper zoom level, shows an
 * estimate of the tiles and bytes needed to cache the map along a track or route, and starts that
 * download as a long-running task. onCreateDialog reads the arguments, the filesystem block size
 * and the stored map zoom and scale, then a background task loads the points into a
 * TileLineWalker. estimateAndShow counts tiles again on each stop-zoom change, with the seek bar
 * and positive button disabled during the count. onResume creates the task runner that the
 * positive button needs, and onPause unbinds it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.StatFs
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.coords.DialogHelper
import app.coords.StatFsHelper
import app.coords.UnitFormatter
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.manager.LayerManager
import common.R as CommonR

class TileCacheDownloadDialog : DialogFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Stays -1 when the arguments lack "type"; it is passed unchanged to point loading and to the
     * download task.
     */
    private var type: Int = -1

    private var layer: TiledMapLayer? = null

    private var startZoom: Int = 0

    private var stopZoom: Int = 0

    private var positiveButton: Button? = null
    private lateinit var tvZoomStop: TextView

    private var trackOrRouteId: Long = -1L

    private var taskRunner: LongRunningTaskRunner? = null

    private lateinit var spinner: Spinner

    private lateinit var sbStop: SeekBar

    private lateinit var tvInfo: TextView

    /**
     * Filesystem block size of the cache root, used to round each tile's average size up to whole
     * blocks.
     */
    private var blockSize: Int = 0

    /**
     * Set by the first background task; estimateAndShow dereferences it with !!.
     */
    private var tileCalculator: TileLineWalker? = null

    private var estimatedTiles: Long = 0

    /**
     * Stored map scale, passed both to the tile walker and to the download task.
     */
    private var scale = 1f

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            type = it.getInt("type", -1)
            trackOrRouteId = it.getLong("trackOrRouteId")
        }

        val applCtx = requireContext().applicationContext

        val cacheDir = CacheDirProvider.getCacheRoot(applCtx)
        val statsFS = StatFs(cacheDir.absolutePath)
        // Measured on the filesystem that holds the cache root, so it matches where the tiles are
        // written.
        blockSize = statsFS.blockSize

        val prefs = PreferenceManager.getDefaultSharedPreferences(applCtx.applicationContext)
        val lm = LayerManager.getInstance(applCtx)
        // the map's base map (the preference "map.layer.id", else the default one)
        val layerId = lm.getBaseLayerId()
        // -1 when no zoom has been stored.
        val zoomLevel = prefs.getInt("map.zoom", -1)
        scale = prefs.getFloat("map.scale", 1f)

        val layerInfo = lm.getLayerInfo(layerId)
        layer = lm.getTiledMapLayer(applCtx, layerId)
        startZoom = layer!!.minZoomLevel
        stopZoom = layerInfo!!.maxZoom - 1
        // Caps the stop level at the stored map zoom: a layer maxZoom of 18 and a map zoom of 14
        // give min(17, 14) = 14.
        stopZoom = stopZoom.coerceAtMost(zoomLevel)
        // The "?" placeholders bind in order, so only non-overlay, non-hidden layers marked for
        // bulk download are listed.
        val list = lm.getLayerInfos("overlay=? AND hidden!=? AND bulkdownload=?", arrayOf("0", "1", "1"))

        val ctx = requireActivity()

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.downloadTitle)

        val inflater = ctx.layoutInflater
        val view = inflater.inflate(R.layout.dlg_tilecache_down_v2_constr, null)

        sbStop = view.findViewById(R.id.sb_stop)
        sbStop.setOnSeekBarChangeListener(this)

        tvZoomStop = view.findViewById(R.id.tv_stop)

        tvInfo = view.findViewById(R.id.tv_info)

        spinner = view.findViewById(R.id.sp_layer)

        val adapter = ArrayAdapter(applCtx, android.R.layout.simple_spinner_item, list)
        spinner.adapter = adapter
        // indexOfFirst gives -1 when the base layer is not in the filtered list.
        spinner.setSelection(list.indexOfFirst { it.id == layerId })

        // Bar progress p stands for zoom level p + 1, so a stopZoom of 14 is shown as progress 13.
        sbStop.max = layerInfo.maxZoom - 1
        sbStop.progress = stopZoom - 1

        tvZoomStop.text = "$startZoom - $stopZoom"

        builder.setView(view)

        builder.setPositiveButton(R.string.downloadPositive) { _, _ ->
            val layerInfo = spinner.selectedItem as LayerManager.LayerInfo
            val _layerId = layerInfo.id
            // The task uses the layer picked in the spinner, while the estimate uses the base
            // layer's tile size and average tile size.
            val task = CacheMapTrackOrRouteLongRunningTask(activity!!, type, _layerId, startZoom, stopZoom, scale, trackOrRouteId)
            // taskRunner is created in onResume, which runs before the user can press this button.
            taskRunner!!.startTask(activity!!, fragmentManager!!, task, false)
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        // doInBackground runs off the main thread and onPostExecute runs on it, so only
        // onPostExecute touches views.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean? {
                val points = CacheMapTrackOrRouteLongRunningTask.loadPoints(applCtx, type, trackOrRouteId)
                tileCalculator = TileLineWalker(points, layer!!.tileSize, scale)
                estimatedTiles = tileCalculator!!.countTiles(startZoom, stopZoom)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                estimateAndShow(startZoom, stopZoom)
            }
        }.execute()

        return builder.create()
    }

    /**
     * Estimate the tile amount and the needed size, prepare the bars and put the infos into the text view.
     *
     * @param sz  the start zoom level.
     * @param ez  the stop zoom level.
     */
    private fun estimateAndShow(sz: Int, ez: Int) {
        // Returns without counting when the fragment is no longer attached.
        val appCtx = context?.applicationContext ?: return
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String? {
                // Counts from the layer's minimum zoom up to ez, and sz is not used here.
                val tileSum = tileCalculator!!.countTiles(layer!!.minZoomLevel, ez)
                val tilesBlocks = tileSum.toString()
                // Charges each tile its average size rounded up to whole filesystem blocks; an
                // average of 10000 and a block of 4096 give 3 * 4096 = 12288 bytes per tile, times
                // tileSum.
                val toBeUsedMem = StatFsHelper.roundUpToBlocks(layer!!.averageTileSize().toLong(), blockSize.toLong()) * tileSum
                // The result text joins the tile count with the byte total formatted for display.
                return tilesBlocks + " tiles (~" + UnitFormatter.formatBytesText(appCtx, toBeUsedMem) + ")"
            }

            override fun onPostExecute(result: String) {
                tvInfo.text = result
                sbStop.isEnabled = true
                positiveButton?.let {
                    it.isEnabled = true
                }
            }

            /**
             * Runs on the main thread before the count starts, so no new estimate or download can
             * begin while a count runs.
             */
            override fun onPreExecute() {
                tvInfo.setText(CommonR.string.loadingText)
                sbStop.isEnabled = false
                positiveButton?.let {
                    it.isEnabled = false
                }
            }
        }.execute()
    }

    override fun onPause() {
        super.onPause()

        // A new runner is created on the next onResume.
        taskRunner?.unbind()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onResume() {
        super.onResume()

        taskRunner = LongRunningTaskRunner(activity!!)
    }

    override fun onStart() {
        super.onStart()

        val ad = dialog as AlertDialog
        // The dialog's buttons exist only after it is shown, so the button is fetched here instead
        // of in onCreateDialog; the first finished estimate enables it.
        positiveButton = ad.getButton(Dialog.BUTTON_POSITIVE) as Button
        positiveButton?.let {
            it.isEnabled = false
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Progress is one below the zoom level it stands for.
        var zoomLevel = seekBar.progress
        if (seekBar == sbStop) {
            // A progress of 10 with startZoom 5 gives stopZoom 11; a progress at or below
            // startZoom snaps the bar back to the stopZoom shown.
            if (zoomLevel > startZoom) {
                zoomLevel++
                stopZoom = zoomLevel
                tvZoomStop.text = stopZoom.toString()
                // Recounts for the new range and updates the info text.
                estimateAndShow(startZoom, stopZoom)
            } else {
                // Restores the position matching the stopZoom already shown.
                seekBar.progress = stopZoom - 1
            }
        }
    }

    companion object {
        /** Shows the dialog in [activity] to cache the map along the track ([type] 0) or the route (1) [id]. */
        fun show(activity: FragmentActivity, type: Int, id: Long) {
            val dlg = TileCacheDownloadDialog()
            // The keys match the ones onCreateDialog reads from the arguments.
            dlg.arguments = bundleOf("type" to type, "trackOrRouteId" to id)
            DialogHelper.showDialogFragment(activity, dlg)
        }
    }
}
