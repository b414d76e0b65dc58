/*
 * Runs a bulk map tile download for a bounding box as a long-running task and hosts its progress
 * screen. onCreate takes one of three paths from the intent: it stores a new download record on an
 * IO thread, named after a reverse-geocoded place or the formatted box centre; it reloads a stored
 * record by id; or, with neither extra, it shows the box fragment directly. The first two paths
 * create a LongRunningTaskRunner, and its onServiceConnected callback builds the task from the
 * layer and restartId set earlier, starts it and shows the progress fragment. Back and Up ask for
 * confirmation unless the task is finished, and confirming cancels the task before closing.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import app.dialog.ConfirmDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.CommonStrings
import search.NominatimReverseGeocoder
import app.coords.DialogHelper
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import app.coords.ScreenUtils

/**
 * Activity to run the bulk map download as long running task and show progress on UI.
 */
class BulkDownloadProgressFragmentActivity : AppCompatActivity(), LongRunningTaskRunner.LongRunningTaskListener,
    ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Created only after a record id or a restored record is ready, so it stays null on the plain
     * fragment path and until the IO work ends; callers use safe calls.
     */
    private var taskController: LongRunningTaskRunner? = null
    /**
     * Read from the intent; onServiceConnected prefers it over restartInfo.
     */
    private var startInfo: BulkDownloadManager.CachedMapInfo? = null
    private var restartInfo: BulkDownloadManager.CachedMapInfo? = null
    /**
     * Set on the IO thread in either start path; while it is null, createTask returns null and no
     * task starts.
     */
    private var layer: TiledMapLayer? = null
    /**
     * -1 means no record; it becomes the new record id or the restored record's id and is passed
     * to the task and to the fragment.
     */
    private var restartId = -1L
    private val httpClient = HttpRequestHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        startInfo = intent.getParcelableExtra("toStart_blDlInfo")
        // This local shadows the restartId field, which is only assigned inside the coroutines.
        val restartId = intent.getLongExtra("toRestart_blDlInfoId", -1)
        val toStartInfo = startInfo

        if (toStartInfo != null) {
            // Removing the extra means a later onCreate that reads this intent no longer enters
            // this branch and stores the record again.
            intent.removeExtra("toStart_blDlInfo")

            setContentView(R.layout.bl_dl_progress_activity)
            val ctx = this
            CoroutineScope(Dispatchers.Main).launch {
                // Orientation stays locked while the record is built, so a rotation does not
                // recreate the activity mid-work; it is unlocked again before the isDestroyed
                // check.
                ScreenUtils.setOrientationLocked(this@BulkDownloadProgressFragmentActivity, true)
                val cacheId = withContext(Dispatchers.IO) {
                    val box = toStartInfo.bbox
                    // Stays -1 when the box is null or no layer can be created, which leads to the
                    // error toast below.
                    var id = -1L
                    if (box != null) {
                        // Runs a network lookup, which is one reason this block is on
                        // Dispatchers.IO.
                        val boxName = resolveBoxName(box)
                        val layer = CachedMapLayerFactory.create(ctx, toStartInfo)
                        if (layer != null) {
                            this@BulkDownloadProgressFragmentActivity.layer = layer
                            val manager = BulkDownloadManager.getInstance(ctx)
                            id = manager.addCachedMapInfo(
                                ctx,
                                boxName,
                                null,
                                layer,
                                box,
                                toStartInfo.minZoom,
                                toStartInfo.maxZoom,
                                toStartInfo.tileScale
                            )
                        }
                    }
                    id
                }
                ScreenUtils.setOrientationLocked(this@BulkDownloadProgressFragmentActivity, false)
                // The coroutine scope is not bound to the activity, so a result that arrives after
                // destruction is dropped here.
                if (isDestroyed) return@launch
                this@BulkDownloadProgressFragmentActivity.restartId = cacheId

                if (cacheId != -1L) {
                    // The activity serves as the listener, and the task itself is started later in
                    // onServiceConnected.
                    taskController = LongRunningTaskRunner(
                        this@BulkDownloadProgressFragmentActivity,
                        null,
                        this@BulkDownloadProgressFragmentActivity
                    )
                } else {
                    Toast.makeText(ctx, CommonStrings.msg_smth_went_wrong, Toast.LENGTH_LONG).show()
                }
            }
        } else if (restartId != -1L) {
            val ctx = this
            CoroutineScope(Dispatchers.Main).launch {
                val restoredInfo = withContext(Dispatchers.IO) {
                    // An unknown id gives null, which shows the error toast instead of creating a
                    // runner.
                    val info = BulkDownloadManager.getInstance(ctx).getCachedMapInfo(restartId)
                    if (info != null) {
                        // The layer can be null here; createTask then returns null and nothing
                        // starts, with no toast.
                        val layer = CachedMapLayerFactory.create(ctx, info)
                        this@BulkDownloadProgressFragmentActivity.layer = layer
                        this@BulkDownloadProgressFragmentActivity.restartId = info.id
                    }
                    info
                }
                if (isDestroyed) return@launch
                if (restoredInfo != null) {
                    restartInfo = restoredInfo
                    taskController = LongRunningTaskRunner(
                        this@BulkDownloadProgressFragmentActivity,
                        null,
                        this@BulkDownloadProgressFragmentActivity
                    )
                } else {
                    Toast.makeText(ctx, CommonStrings.msg_smth_went_wrong, Toast.LENGTH_LONG).show()
                }
            }
        } else if (savedInstanceState == null) {
            // Skipped on recreation, because the fragment manager restores the fragment itself.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CacheMapBBoxFragment()).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the runner binding; it is a no-op if no runner was created.
        taskController?.unbind()
    }

    override fun onServiceConnected() {
        // On the restart path startInfo is null, so restartInfo is used.
        var info = startInfo
        if (info == null) {
            info = restartInfo
        }
        val task = if (info == null) {
            null
        } else {
            createTask(info)
        }

        if (task != null) {
            // Only a result of 1 shows the fragment; any other result leaves the screen unchanged.
            if (taskController?.startTask(this, supportFragmentManager, task) == 1) {
                val fmD = this.supportFragmentManager
                val f = fmD.findFragmentByTag("blk_frg")
                // The tag check keeps a second fragment from being added when one already exists.
                if (f == null) {
                    // The id lets the fragment show the end of a task that ends before it binds.
                    val fragment = CacheMapBBoxFragment().apply { arguments = Bundle().apply { putLong("blkDlId", restartId) } }
                    fmD.beginTransaction().replace(android.R.id.content, fragment, "blk_frg").commit()
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {

    }

    override fun onNeutralButtonClicked(actionCode: Int) {}

    /**
     * Closes the screen without calling cancel on the task.
     */
    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        finish()
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // Confirming cancels the current task, if there is one, and then closes.
        taskController?.getCurrentTask()?.cancel()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val handled: Boolean
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no runner this check is false, so the confirmation dialog still appears.
            if (taskController?.isTaskFinished() == true) {
                finish()
            } else {
                val args = Bundle()
                args.putString("msg", getString(CommonStrings.msg_confirm_cancel))
                args.putString("bt.pos.txt", getString(AppStrings.yes))
                args.putString("bt.neg.txt", getString(AppStrings.no))
                // None of the dialog callbacks here check this action code.
                args.putInt("action", ACTION_CONFIRM_CANCEL)

                val f = ConfirmDialogFragment()
                f.arguments = args
                DialogHelper.showDialogFragment(this, f)
            }
            handled = true
        } else {
            handled = super.onKeyDown(keyCode, event)
        }
        return handled
    }

    /** The up button does what Back does. */
    override fun onSupportNavigateUp() = onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    /**
     * Uses the place name around the box centre; if the lookup gives null, it falls back to the
     * centre formatted with the default coordinate preferences.
     */
    private fun resolveBoxName(box: BBox84): String {
        val center = box.getCenter()
        val boxName = lookupPlaceName(center)
        return if (boxName == null) {
            CoordFormatter.fromDefaultPrefs(this).formatPoint(center)
        } else {
            boxName
        }
    }

    /**
     * Returns null while layer is unset; the task is given restartId so it works on the stored
     * record.
     */
    private fun createTask(info: BulkDownloadManager.CachedMapInfo): CacheMapBBoxLongRunningTask? {
        val lyr = this.layer
        return if (lyr == null) {
            null
        } else CacheMapBBoxLongRunningTask(
            this,
            lyr,
            info.bbox!!,
            info.minZoom,
            info.maxZoom,
            info.tileScale,
            this.restartId
        )
    }

    /**
     * Builds a reverse-geocoding URL for the point, fetches it and combines the county, state,
     * country and continent fields of the "address" object. A missing body gives null, and any
     * exception, such as a missing "address" key, is logged and also gives null.
     */
    private fun lookupPlaceName(pt: AGeoPoint): String? {
        return try {
            val url = NominatimReverseGeocoder(this).buildReverseUrl(pt.latitude, pt.longitude)
            val str = httpClient.fetch(url).body()
            if (str != null) {
                val json = JSONObject(str)
                val addr = json.getJSONObject("address")
                NominatimReverseGeocoder.joinDistinct(addr, "county", "state", "country", "continent")
            } else null
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }

    companion object {
        /**
         * Set as the "action" argument of the cancel-confirmation dialog.
         */
        const val ACTION_CONFIRM_CANCEL = 45654
    }
}
