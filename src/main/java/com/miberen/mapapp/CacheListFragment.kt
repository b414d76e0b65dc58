/*
 * Shows the cached map downloads kept by BulkDownloadManager as a one- or two-column grid,
 * reloading the list off the main thread whenever downloads change or a relevant task finishes.
 * Tapping an entry selects it and opens an action mode whose items delete, rename, resume, inspect
 * or show the entry on the map. Confirmation and name dialogs report back through target-fragment
 * request codes or a fragment result key, carrying the download id with them. Long-running work
 * goes through a LongRunningTaskRunner that exists only between onResume and onPause. Its
 * callbacks, filtered by task id, show a blocking progress dialog and disable the list until the
 * task ends.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.FakeTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.TaskCallback
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.lrt.TaskProgressDialogFragment
import com.miberen.mapapp.lrt.UpdateCachedMapInfoTask
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import app.dialog.ConfirmDialogFragment
import app.dialog.NameInputDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.coords.PendingIntentFlags
import app.coords.TimeFormatter
import app.coords.DialogHelper
import util.DownloadPreconditions
import app.coords.LogUtil
import app.coords.ErrorMessages
import app.coords.UnitFormatter
import util.StorageUtil
import app.coords.TextVisibilityHelper
import java.io.File
import java.io.IOException
import java.text.DecimalFormat

/**
 * Shows a list of the cache's content.
 *
 */
class CacheListFragment : Fragment(),
    SelectableListAdapter.SelectionListener<BulkDownloadManager.CachedMapInfo>,
    ConfirmDialogFragment.ConfirmDialogListener,
    ConfirmDialogFragment.CheckboxDialogListener,
    NameInputDialogFragment.OnNameEnteredListener, ItemChangeListener,
    LongRunningTaskRunner.LongRunningTaskListener {

    /**
     * Assigned in onCreateView from the inflated layout.
     */
    private var rootLayout: RelativeLayout? = null

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var recyclerView: RecyclerView

    private lateinit var tvEmpty: TextView

    /**
     * Lazy, so the first access must happen while the fragment is attached, because requireContext
     * throws otherwise; the application context keeps the singleton from holding this fragment's
     * activity.
     */
    private val bulkDownloadManager: BulkDownloadManager by lazy {
        BulkDownloadManager.getInstance(requireContext().applicationContext)
    }

    private val layerManager: LayerManager by lazy {
        LayerManager.getInstance(requireContext().applicationContext)
    }

    /**
     * Created anew in each onResume and unbound in onPause, so menu actions, deletes and task
     * callbacks that use it must run while the fragment is resumed; any access before the first
     * onResume throws because the property is lateinit.
     */
    private lateinit var longTaskHelper: LongRunningTaskRunner

    private var adapter: CacheListAdapter? = null

    /**
     * Mirrors the enabled state last given to recyclerView by setListEnabled.
     */
    private var listEnabled: Boolean = true

    /**
     * Latest selection reported by the adapter through onSelectionChanged. Its first element is
     * saved in onSaveInstanceState, and a new SelectionActionCallback copies it when it is
     * created.
     */
    private var checkedIds: Set<Long> = HashSet()

    private var thumbSize = 0

    /**
     * actionMode and actionCallback are set together in updateActionMode and cleared together in
     * clearActionMode and onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null

    private var actionCallback: SelectionActionCallback? = null

    /**
     * Id of a download to select once the next non-empty load completes; -1 means nothing is
     * pending.
     */
    private var selectedBlkDlId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "selected_blkDlId" argument seeds the pending selection. Saved state then replaces
        // it, so a restored bundle without the key resets it to -1 even if the argument had an id.
        selectedBlkDlId = arguments?.getLong("selected_blkDlId", -1L) ?: -1L
        if (savedInstanceState != null) {
            selectedBlkDlId = if (savedInstanceState.containsKey("selected_blkDlId")) {
                savedInstanceState.getLong("selected_blkDlId")
            } else
                -1L
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.frag_cached_maps, container, false)

        val res = resources
        // Read from resources on every view creation, so the value follows configuration changes.
        thumbSize = res.getDimensionPixelSize(R.dimen.thumb_size)

        rootLayout = v.findViewById(R.id.root_layout)
        viewSwitcher = v.findViewById(R.id.view_switcher)
        recyclerView = v.findViewById<RecyclerView>(android.R.id.list).apply {
            val isXLarge = res.getBoolean(lib.R.bool.xlarge)
            // Two columns when the xlarge resource flag is true, otherwise a single column.
            layoutManager = GridLayoutManager(this@CacheListFragment.context, if (isXLarge) 2 else 1)
        }

        tvEmpty = v.findViewById<TextView>(android.R.id.empty).apply {
            this.setText(R.string.no_cached_maps)
        }

        return v
    }

    override fun onPause() {
        super.onPause()

        // The listener set in onResume is removed here, so item changes are only delivered while
        // the fragment is resumed.
        BulkDownloadManager.getInstance(requireActivity()).setItemChangeListener(null)
        longTaskHelper.unbind()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val ctx = requireActivity()

        // Menu item ids 1 to 5 run tasks and file operations directly; any other id goes to the
        // superclass.
        return when (item.itemId) {
            1 -> {
                val task = FakeTask(ctx)
                longTaskHelper.startTask(ctx, parentFragmentManager, task)
                true
            }

            2 -> {
                val task = FakeTask(ctx, 1, 1, 250)
                longTaskHelper.startTask(ctx, parentFragmentManager, task)
                true
            }

            3 -> {
                val context = requireContext()
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // Uses the layer id stored under "map.layer.id". With no stored value the lookup
                // gets -1, and the case does nothing if no layer comes back.
                val layerId = prefs.getLong("map.layer.id", -1)
                val layer = layerManager.getTiledMapLayer(ctx, layerId)
                if (layer != null) {
                    val bbox = BBox84(51.0, 7.0, 50.0, 6.0)
                    val task = CacheMapBBoxLongRunningTask(ctx, layer, bbox, 2, 16)

                    // A return value of 1 from startTask counts as started; any other value shows
                    // the failure toast.
                    val started = longTaskHelper.startTask(ctx, parentFragmentManager, task) == 1
                    if (started) {
                        showProgress(task)
                    } else {
                        Toast.makeText(context, R.string.could_not_start_task, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }

            4 -> {
                try {
                    val dbFile = ctx.getDatabasePath("bulkdownloads.db")
                    val destFile = File("/mnt/shared/genymotion_shared", dbFile.name)
                    // Overwrites any existing file at the destination. An IOException, including a
                    // missing source database, is only logged.
                    dbFile.copyTo(destFile, true)
                } catch (e: IOException) {
                    LogUtil.logException(e)
                }
                true
            }

            5 -> {
                val thumbDir = StorageUtil.getThumbDir(requireContext())
                // listFiles returns null when the directory cannot be listed, in which case
                // nothing is deleted and no toast appears.
                val files = thumbDir.listFiles { file ->
                    file != null && file.name?.startsWith("thumb_map_") == true
                }
                if (files != null) {
                    files.forEach { file -> file.delete() }
                    // The count is the number of matching files found, whatever each delete call
                    // returned.
                    Toast.makeText(context, "${files.size} thumbs deleted", Toast.LENGTH_SHORT)
                        .show()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        val ctx = requireActivity()

        // Registers for change notifications first and then builds a fresh task runner, so the
        // loadCachedMaps call below and later callbacks see an up-to-date runner.
        BulkDownloadManager.getInstance(ctx).setItemChangeListener(this)
        longTaskHelper = LongRunningTaskRunner(ctx, taskCallback, this)

        loadCachedMaps()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the first id is saved. With an empty selection nothing is written, so onCreate
        // restores -1.
        if (checkedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", checkedIds.first())
        }
    }

    /**
     * The first non-empty selection starts the support action mode and keeps its callback. Every
     * later change only pushes the new ids into the callback and sets the title to the count; for
     * example, three checked ids give the title "3". An empty set ends the mode.
     */
    private fun updateActionMode(checkedIDs: Set<Long>) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                val cb = SelectionActionCallback()
                actionMode =
                    (this.activity as AppCompatActivity).startSupportActionMode(cb)
                actionCallback = cb
            }

            actionCallback?.updateSelectedIds(checkedIDs.toLongArray())
            actionMode?.let {
                it.title = checkedIDs.size.toString()
                it.invalidate()
            }
        } else {
            clearActionMode()
        }
    }

    /**
     * Clear action mode related stuff.
     */
    private fun clearActionMode() {
        // finish also makes the framework call onDestroyActionMode, which clears the adapter's
        // selection and these same fields.
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null
            actionCallback = null
        }
    }

    private fun setListEnabled(enabled: Boolean) {
        listEnabled = enabled
        recyclerView.isEnabled = enabled
    }

    private fun showError(e: Exception) {
        Toast.makeText(context, ErrorMessages.describeException(e), Toast.LENGTH_LONG).show()
    }

    private fun loadCachedMaps() {
        // The list is read on the IO dispatcher, and the view update resumes on the main
        // dispatcher. The result is applied only if the activity is still usable and a context is
        // still available when the read returns.
        CoroutineScope(Dispatchers.Main).launch {
            val items = withContext(Dispatchers.IO) {
                bulkDownloadManager.getCachedMaps()
            }

            val activity = activity
            if (PendingIntentFlags.isUsable(activity)) {
                val ctx = context ?: return@launch

                // The switcher moves to child 1 even when the result is empty. In that case the
                // list is emptied and the empty text shown.
                viewSwitcher.displayedChild = 1
                if (!items.isNullOrEmpty()) {
                    // A new adapter is built on every successful load with single-click selection
                    // and no selection highlight, so any selection held by the previous adapter is
                    // dropped.
                    adapter = CacheListAdapter(ctx, items, this@CacheListFragment)
                        .apply {
                            setSelectionMode(SelectableListAdapter.SelectionMode.SingleClickSelect)
                            showSelectionHighlight = false
                        }
                    recyclerView.adapter = adapter
                    tvEmpty.visibility = View.GONE

                    // and check selectedBlkDlId
                    if (selectedBlkDlId != -1L) {
                        // The id is put into the adapter's selection set directly.
                        // onSelectionChanged is then called by hand because adding to the set
                        // alone would not start the action mode. The id is reset so later reloads
                        // do not select it again.
                        adapter!!.getSelectedIds().add(selectedBlkDlId)
                        onSelectionChanged(setOf(selectedBlkDlId), null)
                        selectedBlkDlId = -1L
                    }
                } else {
                    // Clearing the adapter reference keeps later selectIds calls from reaching an
                    // adapter for a stale list.
                    adapter = null
                    recyclerView.adapter = null
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun deleteBulkDownload(blkId: Long, intersectingIDs: LongArray?) {
        val activity = activity
        if (activity != null && PendingIntentFlags.isUsable(activity)) {
            // If the download record no longer exists, nothing happens.
            val blkDlInfo = BulkDownloadManager.getInstance(activity).getCachedMapInfo(blkId) ?: return
            val task = DeleteBulkdownloadTask(activity, blkDlInfo, intersectingIDs)
            // Shown through the activity's fragment manager rather than this fragment's parent
            // manager.
            longTaskHelper.startTask(activity, activity.supportFragmentManager, task)
        }
    }

    /**
     * Restarts the download of the given cached map in [BulkDownloadProgressFragmentActivity].
     */
    private fun startProgressActivity(blkInfo: BulkDownloadManager.CachedMapInfo) {
        try {
            val activity = activity
            if (PendingIntentFlags.isUsable(activity)) {
                // The layer is only built to check that one can be made for this entry. The new
                // activity receives just the id under "toRestart_blDlInfoId".
                val layer = CachedMapLayerFactory.create(activity!!, blkInfo)
                if (layer == null) {
                    Toast.makeText(
                        activity,
                        "tcInfo is null!",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val newIntent = Intent(activity, BulkDownloadProgressFragmentActivity::class.java)
                newIntent.putExtra("toRestart_blDlInfoId", blkInfo.id)
                startActivity(newIntent)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            showError(e)
        }
    }

    override fun onNameResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        // Action code 3 renames the first of the given ids to the entered name with surrounding
        // whitespace trimmed; any other code or an empty id list is ignored.
        if (actionCode == 3) {
            if (itemIds != null && itemIds.isNotEmpty()) {
                val ctx = requireContext()
                val blkMgr = BulkDownloadManager.getInstance(ctx)
                val cv = ContentValues()
                cv.put("name", name.trim())
                blkMgr.update(itemIds[0], cv)
            }
        }
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // Code 4 reads a download id from "_id" and resumes it through startProgressActivity. Code
        // 2 is the second delete confirmation built in onCheckboxDialogConfirmed, and its return
        // data carries the id and the intersecting ids.
        if (actionCode == 4) {
            val ctx = context ?: return
            val id = returnData?.getLongExtra("_id", -1L) ?: -1L
            if (id != -1L) {
                val blkInfo =
                    BulkDownloadManager.getInstance(ctx.applicationContext).getCachedMapInfo(id)
                if (blkInfo != null) {
                    startProgressActivity(blkInfo)
                }
            }
        } else if (actionCode == 2) {
            if (returnData != null && returnData.hasExtra("com.miberen.mapapp.blkDlId")) {
                val blkDlId = returnData.getLongExtra("com.miberen.mapapp.blkDlId", -1L)
                if (blkDlId != -1L) {
                    // A missing intersecting-id extra becomes null, which deleteBulkDownload
                    // passes on to the task unchanged.
                    val intersectingIDs = if (returnData.hasExtra("com.miberen.mapapp.intersectingIDs")) {
                        returnData.getLongArrayExtra("com.miberen.mapapp.intersectingIDs")
                    } else {
                        null
                    }
                    deleteBulkDownload(blkDlId, intersectingIDs)
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
        // ignored
    }

    override fun onCheckboxDialogConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        // Code 1 comes from the delete item of the action mode. The passthrough bundle carries the
        // download id, and the checkbox is the option labelled with the delete_tiles string.
        if (actionCode == 1) {
            if (passthroughBundle != null && passthroughBundle.containsKey("com.miberen.mapapp.blkDlId")) {
                val blkDlId =
                    passthroughBundle.getLong("com.miberen.mapapp.blkDlId", -1L)
                if (blkDlId == -1L) {
                    return
                }

                val ctx = requireContext()
                val blkMgr = BulkDownloadManager.getInstance(ctx)
                if (!checkBoxState) {
                    // With the checkbox cleared, only the cached map record is removed and no task
                    // runs.
                    blkMgr.removeCachedMapInfo(blkDlId)
                } else {
                    try {
                        // With the checkbox set, other downloads whose areas intersect this one
                        // need a second confirmation. That dialog targets this fragment with code
                        // 2, so its result returns to onDialogResult with both the id and the
                        // intersecting ids.
                        val intersectingIDs = blkMgr.getIntersectingIds(blkDlId)
                        if (intersectingIDs != null && intersectingIDs.isNotEmpty()) {

                            // other downloads intersect, ask for confirmation
                            val dlg = ConfirmDialogFragment()
                            val args = Bundle()
                            args.putString("title", getString(lib.R.string.delete))
                            args.putString("msg", getString(R.string.delete_intersecting_msg))
                            args.putString("bt.pos.txt", getString(lib.R.string.proceed))
                            val returnData2 = Intent()
                            returnData2.putExtra("com.miberen.mapapp.blkDlId", blkDlId)
                            returnData2.putExtra("com.miberen.mapapp.intersectingIDs", intersectingIDs)
                            args.putParcelable("returnData", returnData2)
                            dlg.arguments = args
                            dlg.setTargetFragment(this, 2)
                            DialogHelper.showDialogFragment(this, dlg)

                        } else {
                            deleteBulkDownload(blkDlId, null)
                        }
                    } catch (e: Exception) {
                        // A failing intersection lookup is reported in a dialog with only a
                        // positive button, and nothing is deleted.
                        val dlg = ConfirmDialogFragment()
                        val args = Bundle()
                        args.putString("title", getString(lib.R.string.error))
                        args.putString("msg", ErrorMessages.describeException(e))
                        args.putBoolean("bt.neg.visible", false)
                        dlg.arguments = args
                        DialogHelper.showDialogFragment(this, dlg)
                    }
                }
            }

        }
    }

    override fun onItemTapped(clickedItemId: Long) {
        // ignored
    }

    override fun onItemsChanged(type: ItemChangeListener.Type, ids: LongArray) {
        when (type) {
            // Any change to bulk downloads triggers a full reload; other item types are ignored.
            ItemChangeListener.Type.BLK_DOWNLOAD -> loadCachedMaps()
            else -> Unit
        }
    }

    override fun onSelectItems(type: ItemChangeListener.Type, ids: LongArray) {
        when (type) {
            ItemChangeListener.Type.BLK_DOWNLOAD -> {
                // Posting defers the selection until the recycler view's queued work has run.
                // selectIds reaches whichever adapter is set at that moment, and nothing happens
                // when the list is empty.
                recyclerView.post {
                    adapter?.selectIds(ids.toList())
                }
            }

            else -> Unit
        }
    }

    override fun shouldInterceptSelect(clickedItem: BulkDownloadManager.CachedMapInfo): Boolean {
        return false
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: BulkDownloadManager.CachedMapInfo?) {
        // Stores the set before updating the action mode, because a newly created
        // SelectionActionCallback copies checkedIds when it is constructed.
        checkedIds = checkedIDs
        updateActionMode(checkedIDs)
    }

    /**
     * Shows a progress dialog for the given [LongRunningTask] and disables the list.
     */
    private fun showProgress(task: LongRunningTask) {
        val pgrFrg = TaskProgressDialogFragment()
        // The dialog cannot be cancelled, so it stays until dismissProgress removes it by its tag
        // "pgr_frg".
        pgrFrg.isCancelable = false
        val extras = Bundle()
        extras.putString("task.id", task.id)
        extras.putString("task.title", task.getTitle(requireContext()))
        extras.putString("task.msg", task.contentText)
        extras.putString("action_bt_txt", getString(lib.R.string.details))
        extras.putBoolean("task.intermediate", false)
        pgrFrg.arguments = extras

        pgrFrg.show(childFragmentManager, "pgr_frg")
        setListEnabled(false)
    }

    /**
     * Removes the progress dialog and enables the list again.
     */
    private fun dismissProgress() {
        val frgMgr = childFragmentManager
        val fragment = frgMgr.findFragmentByTag("pgr_frg")
        if (fragment != null) {
            // An ordinary commit, so the removal happens asynchronously. The list is enabled again
            // even if no dialog with the tag was found.
            frgMgr.beginTransaction().remove(fragment).commit()
        }
        setListEnabled(true)
    }

    override fun onDialogDismissed(actionCode: Int, returnData: Intent?) {
        // ignored
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // ignored
    }

    override fun onServiceConnected() {
        // When the runner connects to its service, a task it already reports as current gets its
        // progress dialog again if its id is in ALLOWED_TASK_IDS.
        val task = longTaskHelper.getCurrentTask()
        if (task != null && ALLOWED_TASK_IDS.contains(task.id)) {
            viewSwitcher.post {
                showProgress(task)
            }
        }
    }

    /**
     * Every callback ignores tasks whose id is not in ALLOWED_TASK_IDS, so tasks started elsewhere
     * leave this screen untouched. UI work is posted to viewSwitcher to run on its message queue.
     */
    private val taskCallback = object : TaskCallback.LongRunningTaskListener {

        override fun onTaskStarted(task: LongRunningTask) {
            if (!ALLOWED_TASK_IDS.contains(task.id)) {
                return
            }
            viewSwitcher.post {
                showProgress(task)
            }
        }

        override fun onTaskProgress(taskId: String, step: Long, numSteps: Long, msg: CharSequence?) {
            // ignored
        }

        override fun onTaskFinished(taskId: String, msg: String, finalTask: Boolean) {
            if (!ALLOWED_TASK_IDS.contains(taskId)) {
                return
            }

            // The reload starts at once, while the dialog removal and the result toast wait for
            // the posted runnable.
            loadCachedMaps()
            viewSwitcher.post {
                dismissProgress()
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }

    }

    companion object {
        /**
         * The ids of the tasks whose start, finish and reconnection this fragment reacts to; a
         * task's id must equal one of these strings.
         */
        private val ALLOWED_TASK_IDS = arrayListOf(
            CacheMapBBoxLongRunningTask.TAG,
            "com.miberen.mapapp.CacheMapTrackOrRouteLongRunningTask",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask"
        )
    }

    private class CacheItemViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
        val tvPercent: TextView = itemView.findViewById(R.id.tv_percent)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val thumbView: SelectableImageView = itemView.findViewById(R.id.thumb_view)
        val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        val tvLocation: TextView = itemView.findViewById(R.id.tv_location)
        val tvCount: TextView = itemView.findViewById(R.id.tv_count)
        val tvDetail: TextView = itemView.findViewById(R.id.tv_detail)
        val tvFooter: TextView = itemView.findViewById(R.id.tv_footer)

        /**
         * Passes the selection state to every text view of the row so selected styling can apply;
         * the thumbnail is handled by bindSelection in the adapter.
         */
        override fun onSelectedChanged(selected: Boolean) {
            tvTitle.isSelected = selected
            tvSubtitle.isSelected = selected
            tvPercent.isSelected = selected
            tvDate.isSelected = selected
            tvSize.isSelected = selected
            tvStatus.isSelected = selected
            tvLocation.isSelected = selected
            tvCount.isSelected = selected
            tvDetail.isSelected = selected
            tvFooter.isSelected = selected
        }
    }

    private class CacheListAdapter(
        ctx: Context, cachedMapItems: ArrayList<BulkDownloadManager.CachedMapInfo>,
        selectionListener: SelectableListAdapter.SelectionListener<BulkDownloadManager.CachedMapInfo>
    ) : SelectableListAdapter<BulkDownloadManager.CachedMapInfo, CacheItemViewHolder>(
        ctx,
        cachedMapItems,
        selectionListener
    ) {

        /**
         * Multiplies by 100 and keeps at most one fractional digit, so 0.75 gives "75%" and 0.1234
         * gives "12.3%".
         */
        private val percentFormat = DecimalFormat("###.#%")

        private val downloadManager = BulkDownloadManager.getInstance(ctx)

        /**
         * The loader reports completed thumbnails with their adapter position. A known position
         * refreshes only that row, -1 refreshes the whole list, and a failed load changes nothing.
         */
        private val thumbLoader = ThumbLoader(ctx) { ok, pos ->
            if (ok) {
                if (pos != -1) {
                    notifyItemChanged(pos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        private val thumbSize = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)

        /**
         * Holds the bounding-box centre per download id so each centre is computed only once per
         * adapter.
         */
        private val pointCache = HashMap<Long, AGeoPoint?>()

        private fun getCachedPoint(info: BulkDownloadManager.CachedMapInfo): AGeoPoint? {
            val id = info.id

            // Only non-null centres are stored, so entries without a bbox are checked again on
            // every bind.
            if (pointCache.containsKey(id)) {
                return pointCache[id]
            }

            val bbox = info.bbox
            return if (bbox != null) {
                val p = bbox.getCenter()
                pointCache[id] = p
                p
            } else {
                null
            }
        }

        override fun onBindViewHolder(holder: CacheItemViewHolder, i: Int) {
            val mapItem = items[i]
            // Row columns show: the title holds the formatted time, the subtitle the name,
            // tvPercent the description, tvSize the percentage, tvCount the byte size, tvLocation
            // the tile count and tvDate the overlay label.
            holder.tvTitle.text = TimeFormatter(context).formatDate(mapItem.time)
            holder.tvSubtitle.text = mapItem.name
            holder.tvPercent.text = mapItem.description
            // With minZoom 2 and maxZoom 16 this reads as the zoom string followed by ": 2  - 16",
            // with two spaces before the dash.
            holder.tvDetail.text = context.getString(R.string.zoom) + ": " + mapItem.minZoom + " " + " - " + mapItem.maxZoom
            holder.tvCount.text = UnitFormatter.formatBytesText(context, mapItem.size)
            // Downloaded and already existing tiles both count as done. For example, 120
            // downloaded plus 30 existing gives 150, which is used both to pick the plural form
            // and as the number shown.
            val done = (mapItem.numDownloaded + mapItem.numExisting).toInt()
            holder.tvLocation.text = context.resources.getQuantityString(R.plurals.tiles, done, done)
            val percentage = done.toDouble() / mapItem.numTotal
            // The fraction is capped at 1.0, so 150 done of 200 total shows "75%", and 250 done of
            // 200 shows "100%" rather than "125%".
            holder.tvSize.text = percentFormat.format(percentage.coerceAtMost(1.0))
            TextVisibilityHelper.setTextOrHide(holder.tvStatus, mapItem.statusText)
            TextVisibilityHelper.setTextOrHide(holder.tvFooter, mapItem.errorText)
            // Rows for which no layer can be built hide the overlay label and get no thumbnail.
            val layer = CachedMapLayerFactory.create(context, mapItem)
            if (layer != null) {
                val txt = if (layer.isOverlay) context.getString(R.string.overlay) else null
                TextVisibilityHelper.setTextOrHide(holder.tvDate, txt)
                val point = getCachedPoint(mapItem)
                if (point != null) {
                    // A bitmap returned at once is set directly. Otherwise the loader's callback
                    // refreshes this row by position once the thumbnail is ready.
                    val bmp = thumbLoader.loadThumb(
                        context,
                        layer,
                        point,
                        mapItem.minZoom,
                        holder.thumbView.imageView,
                        i,
                        ThumbRenderer.Shape.Circular,
                        thumbSize
                    )
                    if (bmp != null) {
                        holder.thumbView.setImageBitmap(bmp)
                    }
                }
            } else {
                holder.tvDate.visibility = View.GONE
            }

            // Applies the selection state for this id to the row, using the thumbnail view for it.
            bindSelection(holder, mapItem.id, i, holder.thumbView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheItemViewHolder {
            val v = inflater.inflate(R.layout.cached_map_item, parent, false)
            return CacheItemViewHolder(v)
        }
    }

    /**
     * An inner class so it can read the fragment's selection, managers and task runner and start
     * activities and dialogs on its behalf.
     */
    inner class SelectionActionCallback : ActionMode.Callback {

        /**
         * Starts from the fragment's selection at construction time, after which updateActionMode
         * keeps it current.
         */
        private var selectedIds = checkedIds.toLongArray()

        fun updateSelectedIds(ids: LongArray) {
            this.selectedIds = ids
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // With nothing selected no action runs, and every branch below acts only on the first
            // selected id.
            if (selectedIds.isEmpty()) return false

            return when (item.itemId) {
                1 -> {
                    val dlg = ConfirmDialogFragment()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.delete_cached_map_msg))
                    args.putString("bt.pos.txt", getString(lib.R.string.delete))
                    args.putString("cb.text", getString(R.string.delete_tiles))
                    args.putBoolean("res.cb.state", true)
                    val ptBundle = Bundle()
                    ptBundle.putLong("com.miberen.mapapp.blkDlId", selectedIds.first())
                    args.putParcelable("com.miberen.mapapp.ptbundle", ptBundle)
                    dlg.arguments = args
                    // Request code 1 sends the confirmed result to onCheckboxDialogConfirmed. The
                    // passthrough bundle carries the id, and the checkbox starts checked.
                    dlg.setTargetFragment(this@CacheListFragment, 1)
                    DialogHelper.showDialogFragment(this@CacheListFragment, dlg)
                    true
                }

                2 -> {
                    val intent =
                        Intent(activity, CacheCoverageFragmentActivity::class.java)
                    intent.putExtra("_id", selectedIds[0])
                    startActivity(intent)
                    true
                }

                3 -> {
                    val blkMgr = BulkDownloadManager.getInstance(activity!!)
                    val amendItem = blkMgr.getCachedMapInfo(selectedIds.first()) ?: return true

                    val dlg = NameInputDialogFragment()
                    val args = Bundle()
                    args.putString("requestKey", "rename")
                    // getCachedMapInfo may return null, for example for an entry removed
                    // meanwhile. No rename dialog is shown then.
                    args.putString("name.sug", amendItem.name)
                    args.putString("name.hint", getString(lib.R.string.name))
                    args.putLongArray("itemIds", selectedIds)
                    dlg.arguments = args

                    val fm = parentFragmentManager
                    // The listener is bound to the view lifecycle, so it is removed when the view
                    // is destroyed. The dialog must return the ids under "itemIds"; only the first
                    // is renamed, with the name trimmed.
                    fm.setFragmentResultListener("rename", viewLifecycleOwner) { key, bundle ->
                        when {
                            key == "rename" -> {
                                bundle.getString("name")?.let { name ->
                                    val itemIds = bundle.getLongArray("itemIds")
                                    if (itemIds != null && itemIds.isNotEmpty()) {
                                        // then rename the item
                                        val cv = ContentValues()
                                        cv.put(
                                            "name", name.trim()
                                        )
                                        blkMgr.update(itemIds[0], cv)
                                    }
                                }
                            }
                        }
                    }
                    DialogHelper.showDialogFragment(fm, dlg)
                    true
                }

                4 -> {
                    val blkInfo =
                        bulkDownloadManager.getCachedMapInfo(selectedIds[0])
                    val ctx = activity
                    if (blkInfo != null && ctx != null && PendingIntentFlags.isUsable(ctx) &&
                        DownloadPreconditions.check(ctx, blkInfo.id, 4)
                    ) {
                        startProgressActivity(blkInfo)
                    }
                    true
                }

                5 -> {
                    val bdi = bulkDownloadManager.getCachedMapInfo(selectedIds[0])
                    // The map is opened only for entries with a bounding box. SINGLE_TOP lets an
                    // existing map activity at the top receive the intent instead of a new
                    // instance being created.
                    if (bdi?.bbox != null) {
                        // show the cached layer in the map activity
                        val config = IntentTargetResolver[requireContext()]
                        val intentMap = Intent(activity, config.getMapActivityClass())
                        intentMap.action = Intent.ACTION_VIEW
                        intentMap.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intentMap.putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                        intentMap.putExtra("blkDlId", bdi.id)
                        startActivity(intentMap)
                    }

                    true
                }

                6 -> {
                    val intentDetails =
                        Intent(
                            activity,
                            CachedMapDetailsFragmentActivity::class.java
                        )
                    intentDetails.putExtra("_id", selectedIds.first())
                    startActivity(intentDetails)
                    true
                }

                7 -> {
                    val activity = activity ?: return true
                    // Runs through the same runner, but this task's id is not in ALLOWED_TASK_IDS,
                    // so no progress dialog is shown for it.
                    longTaskHelper.startTask(
                        activity,
                        parentFragmentManager,
                        UpdateCachedMapInfoTask(activity, false, selectedIds[0])
                    )
                    true
                }

                else -> false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The item ids given here are the ones handled by the when-branches of
            // onActionItemClicked.
            menu.add(0, 5, 0, R.string.show_on_map).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 2, 0, R.string.cache_coverage).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 6, 0, lib.R.string.details).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 1, 0, lib.R.string.delete).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 4, 0, R.string.resume_download).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 3, 0, R.string.rename).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Runs whenever the mode ends, whether through clearActionMode or by user dismissal,
            // so the adapter's selection and the fragment's references are always reset together.
            adapter?.clearSelection()
            actionMode = null
            actionCallback = null
        }
    }

}
