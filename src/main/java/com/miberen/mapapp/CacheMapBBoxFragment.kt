/*
 * Shows and controls a running job that caches the map tiles of a bounding box. Each onResume
 * creates a LongRunningTaskRunner with taskListener and this fragment. When the runner reports a
 * task, attachTask makes the fragment the task's CacheMapListener, so tile and block callbacks go
 * straight to BulkDownloadProgressView. Runner progress is posted to the UI thread to refresh the
 * percentage and the label views. One menu item follows CacheTaskState: STOP cancels the task,
 * RESTART rebuilds it from the stored cached-map info, and DISABLED does nothing, while a
 * successful finish replaces the screen with the cached map list.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fragment that shows the progress of caching the map tiles of a bounding box.
 */
class CacheMapBBoxFragment : androidx.fragment.app.Fragment(), com.miberen.mapapp.lrt.LongRunningTaskRunner.LongRunningTaskListener,
    CacheMapListener {

    /**
     * Created anew in each onResume and unbound, not cleared, in onPause, so it is null only
     * before the first resume.
     */
    private var longRunningTaskRunner: com.miberen.mapapp.lrt.LongRunningTaskRunner? = null
    /**
     * Inflated in onCreateView; attachTask and postProgress post work onto it, so both need
     * onCreateView to have run, and the posted blocks run on the UI thread in the order they were
     * posted.
     */
    private lateinit var rootView: android.view.View

    private lateinit var bulkDownloadProgressView: com.miberen.mapapp.BulkDownloadProgressView
    private lateinit var tvDetails: android.widget.TextView
    private lateinit var dfProgress: com.miberen.mapapp.views.CCirculaProgressView
    private lateinit var dfTimeRemain: com.miberen.mapapp.views.CLabel
    private lateinit var dfTilesCount: com.miberen.mapapp.views.MultilineCLabel
    private lateinit var clTilesLoad: com.miberen.mapapp.views.CLabel
    private lateinit var clTilesExisting: com.miberen.mapapp.views.CLabel
    private lateinit var clTilesFailed: com.miberen.mapapp.views.CLabel
    private lateinit var clBytesLoad: com.miberen.mapapp.views.CLabel
    private lateinit var clFreeSpace: com.miberen.mapapp.views.CLabel
    private lateinit var clNetSpeed: com.miberen.mapapp.views.CLabel
    /**
     * Directory whose file system free space is shown in clFreeSpace on each progress update.
     */
    private lateinit var cacheRoot: java.io.File

    /**
     * Formats tile counts with '.' as grouping separator, so 12345 becomes "12.345"; all other
     * symbols follow the default locale.
     */
    private val decimalFormat: java.text.DecimalFormat = (NumberFormat.getInstance() as java.text.DecimalFormat).apply {
        // getDecimalFormatSymbols() returns a copy, so the changed symbols have to be set again
        decimalFormatSymbols = decimalFormatSymbols.apply { groupingSeparator = '.' }
    }

    /**
     * Task currently followed; set by attachTask and read by the menu actions, the title and the
     * progress updates.
     */
    private var cacheTask: com.miberen.mapapp.CacheMapBBoxLongRunningTask? = null
    /**
     * Passed to every UnitFormatter call for durations, bytes and bitrates.
     */
    private val unitSettings = app.coords.DistanceFormatter()
    /**
     * Selects the icon, the title and the action of the single menu item; see onPrepareOptionsMenu
     * and onOptionsItemSelected.
     */
    private var taskState = CacheTaskState.STOP
    /**
     * True until the first progress update that has a task, which writes title and zoom range into
     * tvDetails once; later updates leave tvDetails alone.
     */
    private var detailsVisible = true

    init {
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
        // called.
        setHasOptionsMenu(true)
    }

    /**
     * A tile has been loaded.
     */
    override fun onTileQueued(tx: Long, ty: Long, index: Int) {
        // Called by the attached task through CacheMapListener, not by the runner, and forwarded
        // unchanged.
        bulkDownloadProgressView.onTileLoaded(tx, ty, index)
    }

    /**
     * Passes a new tile range on to the progress view.
     */
    override fun onBlockProgress(
        index: Int,
        tStartX: Long,
        tStartY: Long,
        tEndX: Long,
        tEndY: Long
    ) {
        // This is the same call that attachTask makes with the task's lastStatus, so a newly
        // attached view and a live one get the same kind of update.
        bulkDownloadProgressView.onBlockProgress(
            index,
            tStartX,
            tStartY,
            tEndX,
            tEndY
        )
    }

    /**
     * A tile failed to load.
     */
    override fun onTileFailed(tx: Long, ty: Long, index: Int) {
        bulkDownloadProgressView.onTileFailed(tx, ty, index)
    }

    /**
     * No task has been attached. Tries the current task of the [com.miberen.mapapp.lrt.LongRunningTaskRunner],
     * otherwise the activity is finished.
     */
    override fun onNoTask() {
        // Reached when the runner has no task to report; attachTask returns false for null or for
        // a task of another type.
        if (!attachTask(longRunningTaskRunner?.getCurrentTask())) {
            val act = activity ?: return
            // The download that the activity started (blkDlId) has already ended: its cached map
            // is shown in the list.
            val blkDlId = arguments?.getLong("blkDlId", -1L) ?: -1L
            // -1 means no download id was given, either because arguments are null or because the
            // key is absent; the user then sees a toast and the activity closes.
            if (blkDlId != -1L) {
                openCachedMaps(act, blkDlId)
            } else {
                android.widget.Toast.makeText(act, com.miberen.mapapp.StringIds.stringIdNoTask, android.widget.Toast.LENGTH_SHORT).show()
                act.finish()
            }
        }
    }

    /**
     * Opens the cached map list, with the download [id] selected unless it is -1, and finishes the
     * activity.
     */
    private fun openCachedMaps(act: android.app.Activity, id: Long) {
        // With -1 the extra is left out and the list opens without a selection; finish() then
        // removes this screen from the back stack.
        act.startActivity(Intent(act, CachedMapsListFragmentActivity::class.java).apply {
            if (id != -1L) {
                putExtra("selected_blkDlId", id)
            }
        })
        act.finish()
    }

    override fun onTileAvailable(tx: Long, ty: Long, index: Int, tfPath: String?) {
        // tfPath may be null and is passed on as it is.
        bulkDownloadProgressView.onTileFileWritten(tx, ty, index, tfPath)
    }

    /**
     * Builds the title from the base map layer of the given task.
     */
    private fun buildTitle(cacheTask: CacheMapBBoxLongRunningTask): String {
        // getString needs the fragment to be attached to a context and throws otherwise, so a
        // detached fragment gets an empty title.
        val ctx = context
        return if (ctx != null) {
            getString(com.miberen.mapapp.StringIds.stringIdCacheTitle) + " " + cacheTask.baseMapLayer.name

        } else {
            ""
        }
    }

    private fun attachTask(baseTask: com.miberen.mapapp.lrt.LongRunningTask?): Boolean {
        // Only CacheMapBBoxLongRunningTask is followed; any other task, or none, changes nothing
        // and returns false, so onNoTask can fall back.
        if (baseTask == null || baseTask !is CacheMapBBoxLongRunningTask) {
            return false
        }

        val cacheTask = baseTask

        /* attach this fragment to the task so the callbacks reach it. */
        cacheTask.listener = this

        // Update the progress view - if there is already a state available
        cacheTask.lastStatus?.run {
            // Replays the last reported block, so the progress view shows the current range at
            // once instead of waiting for the next onBlockProgress.
            bulkDownloadProgressView.onBlockProgress(zoomLevel, startTileX, startTileY, endTileX, endTileY)
        }

        /* store reference for later use */
        this.cacheTask = cacheTask

        // cacheTask is assigned just above, so the posted updateTitleAndMenu can read it with !!;
        // the post moves the view, title and menu changes onto the UI thread.
        rootView.post {
            updateTitleAndMenu()
        }

        return true
    }

    /**
     * Update the title and invalidates the menu.
     */
    private fun updateTitleAndMenu() {
        // Nothing changes unless PendingIntentFlags.isUsable accepts the activity.
        if (app.coords.PendingIntentFlags.isUsable(activity)) {
            tvDetails.setText(res.CommonStrings.stringIdStarting)
            activity?.setTitle(buildTitle(cacheTask!!))
            // A newly attached task counts as running, so the menu offers Stop again, even when a
            // restart has just set DISABLED.
            taskState = CacheTaskState.STOP
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item starts with the default stop icon; onPrepareOptionsMenu then sets icon and
        // title from taskState.
        menu.add(0, STOP_RESTART, 0, com.miberen.mapapp.StringIds.stringIdStop)
            .setIcon(com.miberen.mapapp.DrawableIds.drawableIdCacheStopDefault)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = requireContext()
        // Resolved once here and used only for the free-space label.
        cacheRoot = CacheDirProvider.getCacheRoot(ctx)
        rootView = inflater.inflate(com.miberen.mapapp.LayoutIds.layoutIdCacheMapBBox, container, false)

        bulkDownloadProgressView = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdBulkDownloadProgress)
        tvDetails = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdDetails)
        dfProgress = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdProgress)
        // The value view casts in this method expect the layout's views to have exactly these view
        // types and throw ClassCastException otherwise.
        dfProgress.unitView?.text = "%"

        (dfProgress.valueView as com.miberen.mapapp.views.ProgressValueView).setColorRemain(
            androidx.core.content.ContextCompat.getColor(
                ctx,
                com.miberen.mapapp.ColorIds.colorRemain
            )
        )

        val boldTypeface = Typeface.DEFAULT_BOLD

        dfTimeRemain = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdTimeRemain)
        (dfTimeRemain.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        dfTilesCount = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdTilesCount)
        (dfTilesCount.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clTilesLoad = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdTilesLoad)
        (clTilesLoad.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clTilesExisting = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdTilesExisting)
        (clTilesExisting.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clTilesFailed = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdTilesFailed)
        (clTilesFailed.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clBytesLoad = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdBytesLoad)
        (clBytesLoad.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clFreeSpace = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdFreeSpace)
        (clFreeSpace.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        clNetSpeed = rootView.findViewById(com.miberen.mapapp.ResourceIds.resourceIdNetSpeed)
        (clNetSpeed.valueView as com.miberen.mapapp.views.AdjustingTextView).setTypeface(boldTypeface)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Keeps the screen on while this view is shown, unless the preference is turned off; it
        // defaults to on.
        if (prefs.getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            STOP_RESTART -> {
                when (taskState) {
                    CacheTaskState.STOP -> {
                        // Cancels the runner's current task, not cacheTask; without a runner, or
                        // with a task of another type, the state stays STOP.
                        val task = longRunningTaskRunner?.getCurrentTask()
                        if (task != null && task is CacheMapBBoxLongRunningTask) {
                            task.cancel()

                            // A task without a download id (-1) has no stored cached-map info to
                            // rebuild from, so restart is not offered.
                            taskState = if (task.downloadId == -1L) {
                                CacheTaskState.DISABLED
                            } else {
                                CacheTaskState.RESTART
                            }

                            activity?.invalidateOptionsMenu()
                        }
                    }
                    CacheTaskState.RESTART -> {
                        val act = activity
                        // The restart is rebuilt from the stored info of the download id of the
                        // last followed task.
                        val hold = cacheTask
                        if (act != null && hold != null) {
                            val downloadId = hold.downloadId
                            val bulkDlMgr = com.miberen.mapapp.manager.BulkDownloadManager.getInstance(act)
                            // If no info is stored for the id, nothing happens and the item stays
                            // on RESTART.
                            bulkDlMgr.getCachedMapInfo(downloadId)?.also { tcInfo ->
                                CoroutineScope(Dispatchers.Main).launch {
                                    val layer = withContext(Dispatchers.IO) {
                                        // Layer creation runs on the IO dispatcher; the rest of
                                        // the block runs on the main thread.
                                        CachedMapLayerFactory.create(act, tcInfo)
                                    }
                                    if (!isAdded) return@launch

                                    if (layer == null) {
                                        android.widget.Toast.makeText(
                                            activity,
                                            "tcInfo is null!",
                                            android.widget.Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        // The new task covers the stored bounding box and zoom
                                        // range and keeps the same download id, so it can again be
                                        // offered for restart if it fails.
                                        val restartTryTask =
                                            CacheMapBBoxLongRunningTask(
                                                act,
                                                layer,
                                                tcInfo.bbox!!,
                                                tcInfo.minZoom,
                                                tcInfo.maxZoom, 1f, tcInfo.id
                                            )
                                        longRunningTaskRunner?.apply {
                                            // The button is disabled only when startTask returns
                                            // 1 (started). Otherwise (-1: no service, -2: the
                                            // stopped task still ends) the state stays RESTART,
                                            // so the user can try again.
                                            if (startTask(
                                                    act,
                                                    parentFragmentManager,
                                                    restartTryTask
                                                ) == 1
                                            ) {
                                                taskState = CacheTaskState.DISABLED
                                                act.invalidateOptionsMenu()
                                            }
                                        } ?: run {
                                            // Without a runner nothing can be started, so the item
                                            // is disabled.
                                            taskState = CacheTaskState.DISABLED
                                            act.invalidateOptionsMenu()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    CacheTaskState.DISABLED -> {
                        /* nothing - stop/restart button should be disabled anyway */
                    }
                }
                return true
            }

            else -> {}
        }
        // Any other item is left to default handling.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Each resume creates a new runner, so the current one is unbound here.
        longRunningTaskRunner?.unbind()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs again after each invalidateOptionsMenu; the item exists because onCreateOptionsMenu
        // always adds it with id STOP_RESTART.
        val stopItem = menu.findItem(STOP_RESTART)
        when (taskState) {
            CacheTaskState.STOP -> {
                stopItem.setIcon(com.miberen.mapapp.DrawableIds.drawableIdCacheStop)
                stopItem.setTitle(com.miberen.mapapp.StringIds.stringIdStop)
            }
            CacheTaskState.RESTART -> {
                stopItem.setIcon(com.miberen.mapapp.DrawableIds.drawableIdCacheRestart)
                stopItem.setTitle(com.miberen.mapapp.StringIds.stringIdRestart)
            }
            CacheTaskState.DISABLED -> {
                stopItem.setIcon(com.miberen.mapapp.DrawableIds.drawableIdCacheDisabled)
                // Only DISABLED turns the item off; the other two states change only its icon and
                // title.
                stopItem.isEnabled = false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val act = requireActivity()

        // taskListener receives the task lifecycle and progress callbacks, while this fragment
        // receives onNoTask.
        longRunningTaskRunner =
            com.miberen.mapapp.lrt.LongRunningTaskRunner(act, taskListener, this)
    }

    /**
     * STOP means a task is running, RESTART means a task with a download id was stopped or failed,
     * and DISABLED means nothing is left to do.
     */
    private enum class CacheTaskState {
        STOP, RESTART, DISABLED;
    }

    /**
     * Callbacks from the runner; their UI work is posted to rootView so it runs on the UI thread.
     */
    private val taskListener = object : com.miberen.mapapp.lrt.TaskCallback.LongRunningTaskListener {

        override fun onTaskFinished(title: String, details: String, ok: Boolean) {
            val act = activity
            // Returns early when the fragment is detached or when PendingIntentFlags.isUsable
            // rejects the activity.
            if (act == null || !app.coords.PendingIntentFlags.isUsable(activity)) return

            cacheTask?.apply {
                // With ok the bar reaches 100 percent; without it only the labels refresh, and
                // updateDetailsUi then sets the bar from the tile counts.
                postProgress(100, 100, ok)

                rootView.post {
                    // Posted after the runnable from postProgress, so it runs after the labels
                    // have been refreshed.
                    updateDetailsUi(details, ok, this@apply, act)
                }

                // Detaches from the finished task, so its late tile callbacks no longer reach this
                // fragment.
                listener = null
            }
        }

        override fun onTaskAttached(baseTask: com.miberen.mapapp.lrt.LongRunningTask?) {
            attachTask(baseTask)
        }

        // a restarted download: the fragment follows it as it does an attached one
        override fun onTaskStarted(task: com.miberen.mapapp.lrt.LongRunningTask) {
            attachTask(task)
        }

        override fun onTaskProgress(
            taskUID: String, progress: Long, max: Long, msg: CharSequence?
        ) {
            // Runner progress always counts as ok here, so the percentage is updated every time.
            postProgress(progress, max, true)
        }

        private fun updateDetailsUi(
            details: String?,
            ok: Boolean,
            cacheTask: CacheMapBBoxLongRunningTask,
            act: FragmentActivity
        ) {
            // Null or blank details fall back to a generic finished message chosen by ok.
            if (details.isNullOrBlank()) {
                tvDetails.setText(
                    if (ok) com.miberen.mapapp.StringIds.stringIdTaskFinishedOk else com.miberen.mapapp.StringIds.stringIdTaskFinishedOther
                )
            } else {
                tvDetails.text = details
            }

            // A failed task with a download id can be restarted; success, or a missing id,
            // disables the item.
            taskState = if (ok || cacheTask.downloadId == -1L) {
                CacheTaskState.DISABLED
            } else {
                CacheTaskState.RESTART
            }

            act.invalidateOptionsMenu()

            if (ok) {
                bulkDownloadProgressView.reset()
                bulkDownloadProgressView.invalidate()

                // Replaces this screen with the list, with the finished download selected.
                openCachedMaps(act, cacheTask.downloadId)
            } else {
                val progressView = dfProgress.valueView as com.miberen.mapapp.views.ProgressValueView
                // Counts downloaded plus skipped tiles against the total: 300 downloaded and 100
                // skipped of 800 give 50.0; with totalTiles 0 the Double division gives NaN.
                val currProgress =
                    (cacheTask.downloadedTiles + cacheTask.skippedTiles).toDouble() / cacheTask.totalTiles * 100.0
                progressView.setCurrentProgress(currProgress)
                progressView.invalidate()
            }
        }

        private fun postProgress(progress: Long, max: Long, ok: Boolean) {
            rootView.post {
                // Always redraws the tile view, which the tile callbacks update between progress
                // reports.
                bulkDownloadProgressView.invalidate()

                if (ok) {
                    val progressView =
                        dfProgress.valueView as com.miberen.mapapp.views.ProgressValueView
                    // For example 250 of 1000 gives 25.0; a max of 0 gives NaN or Infinity from
                    // the Double division.
                    val currProgress = progress.toDouble() / max * 100.0
                    progressView.setCurrentProgress(currProgress)
                    progressView.invalidate()
                }

                // Without an attached task the labels keep their old values.
                cacheTask?.run {
                    // The remaining time comes from the task's own estimate; the tile count label
                    // below shows done over total on two lines, such as "1.200" over "5.000".
                    dfTimeRemain.setValue(app.coords.UnitFormatter.formatDuration(getEstimatedRemaining(), unitSettings))
                    (dfTilesCount.valueView as com.miberen.mapapp.views.AdjustingTextView).text =
                        "${decimalFormat.format(downloadedTiles + skippedTiles)}\n${
                            decimalFormat.format(
                                totalTiles
                            )
                        }"
                    (clTilesLoad.valueView as com.miberen.mapapp.views.AdjustingTextView).text =
                        downloadedTiles.toString()
                    (clTilesExisting.valueView as com.miberen.mapapp.views.AdjustingTextView).text =
                        skippedTiles.toString()
                    (clTilesFailed.valueView as com.miberen.mapapp.views.AdjustingTextView).text =
                        failedTiles.toString()
                    clBytesLoad.setValue(app.coords.UnitFormatter.formatBytes(bytesDownloaded, unitSettings))
                    // Free space is read again from the cache directory's file system on every
                    // update.
                    clFreeSpace.setValue(app.coords.UnitFormatter.formatBytes(app.coords.StatFsHelper.availableBytes(cacheRoot), unitSettings))
                    clNetSpeed.setValue(app.coords.UnitFormatter.formatBitrate(bytesPerSecond, unitSettings))

                    if (detailsVisible) {
                        // For zoom levels 5 to 12 this appends " (5 - 12)" to the title.
                        val txtDetails = buildTitle(this) + " ($fromZoom - $toZoom)"
                        tvDetails.text = txtDetails
                    }
                    // Cleared after the first update that has a task, so this line is written once
                    // for each fragment instance.
                    detailsVisible = false
                }
            }
        }
    }

    companion object {

        /**
         * Menu item id used by onCreateOptionsMenu, onPrepareOptionsMenu and
         * onOptionsItemSelected.
         */
        private const val STOP_RESTART = 1
    }
}
