/*
 * Shows how many tiles of one cached map's bounding box have a file on disk, one line per zoom
 * level. The tiles are counted on the IO dispatcher, and each tile's file is tested; the finished
 * lines go to the list on the main thread.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.coords.TileDownloadCallbacks
import com.miberen.mapapp.manager.BulkDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * How much of the cached map "_id" is on disk: for each of its zoom levels, the tiles there of
 * all the tiles of its bounding box.
 */
class CacheCoverageFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        // With no info for the id, or no bounding box, the screen stays an empty list.
        val info = BulkDownloadManager.getInstance(this).getCachedMapInfo(intent.getLongExtra("_id", -1L)) ?: return
        title = info.name
        val box = info.bbox ?: return
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                (info.minZoom..info.maxZoom).map { z ->
                    val counter = TileDownloadCallbacks.TileCounter()
                    var present = 0L
                    // The counter answers the listener's other callbacks; onTile still counts the
                    // tile and then tests whether its file exists.
                    TileDownloadCallbacks().enumerate(box, z, z, object : TileDownloadCallbacks.TileDownloadListener by counter {
                        override fun onTile(x: Long, y: Long, z: Int) {
                            counter.onTile(x, y, z)
                            if (File(info.localPath, "$z/$x/$y${info.imgExt}${info.suffix ?: ""}").exists()) present++
                        }
                    })
                    // The percent is an integer: 37 of 40 tiles gives 3700 / 40 = 92. A level with
                    // no tiles shows 0 instead of dividing by zero.
                    getString(R.string.coverage_of_zoom, z, present, counter.count, if (counter.count > 0) present * 100 / counter.count else 0)
                }
            }
            // This runs on the main thread, because lifecycleScope runs on the main dispatcher.
            list.adapter = ArrayAdapter(this@CacheCoverageFragmentActivity, android.R.layout.simple_list_item_1, rows)
        }
    }
}
