/*
 * Shows the points of one stored route in a reorderable list and lets the user rename, remove,
 * reorder, sort and append points with undo and redo. Every edit is an UndoCommand subclass that
 * UndoStack runs. Each edit changes the routePoints list, which the adapter wraps directly. Most
 * edits then refresh the list and start a background LengthTask, which recomputes the route length
 * shown in the header. UndoStack's change callback marks the activity as changed and refreshes the
 * menu. Saving writes routePoints back through RouteRepository and closes the screen.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import res.CommonStrings
import app.coords.CoordFormat
import app.coords.GeoCalculator
import app.coords.DialogHelper
import app.coords.ScreenUtils
import app.coords.UndoStack
import app.coords.UndoCommand
import app.coords.UnitFormatter
import app.dialog.NameInputDialogFragment
import app.model.RouteInfo
import app.routes.RouteRepository
import data.WayPointManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.TouchInterceptor

/**
 * Allows to view and change the stored route-points.
 */
@SuppressLint("NewApi")
class P2PRoutePointListActivity : BaseMapActivity(), UndoStack.Listener, NameInputDialogFragment.OnNameEnteredListener {

    companion object

    /**
     * Must be a TouchInterceptor, since onCreate casts it to attach the drag-drop and remove
     * listeners.
     */
    private lateinit var listView: ListView
    private lateinit var routeLength: TextView

    /**
     * Stays null when the intent carries no route_id, so onSaveAction only works after a route was
     * loaded.
     */
    private var route: RouteInfo? = null

    /**
     * The same list instance backs the adapter, so adapter inserts and removes and the direct
     * edits in MovePointOp all change what onSaveAction stores.
     */
    private var routePoints: ArrayList<AGeoPoint>? = null
    private var adapter: RoutepointListAdapter? = null

    /**
     * Only the most recent task is kept; startLengthTask cancels it while it is still running
     * before replacing it.
     */
    private var lengthTask: LengthTask? = null
    private lateinit var undoContext: UndoStack
    /**
     * Holds the point chosen for renaming between the context menu and the dialog's result
     * callback in onNameResult.
     */
    private var selectedPoint: AGeoPoint? = null

    private inner class LengthTask : AsyncTask<Void, Void, Double?>() {

        /**
         * Set only while doInBackground has started and onPostExecute has not yet run, so a task
         * that is queued but not started is never cancelled.
         */
        private var running = false

        // Copied on the UI thread when the task is created, so later edits do not affect it.
        private val points = ArrayList(routePoints!!)

        /**
         * Runs off the UI thread and reads only the private copy, never routePoints.
         */
        override fun doInBackground(vararg params: Void): Double {
            running = true
            return GeoCalculator().pathLength(points)
        }

        override fun onPostExecute(result: Double?) {
            // A cancelled task keeps its result away from the header, so a stale length cannot
            // overwrite a newer one.
            if (!isCancelled) {
                val ctx = applicationContext
                routeLength.text = getString(StringIds.routeLengthFormat, UnitFormatter.formatDistanceDefault(result!!, null).format(ctx))
            }
            running = false
        }

        fun isRunning() = running
    }

    private fun renamePoint(gPoint: AGeoPoint, newName: String) {
        undoContext.execute(RenamePointOp(gPoint, newName))
    }

    /**
     * Represents an undoable and redoable operation.
     */
    private abstract inner class PointOp(protected val point: AGeoPoint?) : UndoCommand() {

        /**
         * Called when an operation is executed or undone to reflect the
         * changes in the view.
         */
        protected fun notifyAdapterChanged() {
            adapter?.notifyDataSetChanged()
        }

        /**
         * Starts a new length computation after each structural change. Renames skip this because
         * a label does not change the length.
         */
        protected fun finishOp() {
            notifyAdapterChanged()

            startLengthTask()
        }
    }

    /**
     * Removes a point from the route.
     */
    private inner class RemovePointOp(gp: AGeoPoint) : PointOp(gp) {

        /**
         * The position found at execute time. It lets undo put the point back where it was; -1
         * means the point was not in the adapter, so both directions do nothing.
         */
        private var index = -1

        override fun undo() {
            if (index != -1) {
                adapter?.insert(point, index)
                finishOp()
            }
        }

        override fun execute() {
            index = adapter?.getPosition(point) ?: -1

            if (index != -1) {
                adapter?.remove(point)

                finishOp()
            }
        }

        override fun getDescription(): String = getString(CommonStrings.remove)
    }

    /**
     * Adds a point to the end of the route.
     */
    private inner class AddPointOp(gp: AGeoPoint) : PointOp(gp) {

        /**
         * Removing by identity works because the same point object is later re-added on redo.
         */
        override fun undo() {
            adapter?.remove(point)

            finishOp()
        }

        override fun execute() {
            adapter?.add(point)

            finishOp()
        }

        override fun getDescription(): String = getString(StringIds.addWaypoints)
    }

    /**
     * Operation to rename a point.
     */
    private inner class RenamePointOp(gp: AGeoPoint, private val newName: String) : PointOp(gp) {

        /**
         * Captured when the operation is built, before execute, so undo can restore the label the
         * point had then, or an empty string if it had none.
         */
        private val oldName: String? = gp.getData("label") as String?

        override fun undo() {
            if (point != null) {
                point!!.putData("label", oldName ?: "")
            }
            notifyAdapterChanged()
        }

        override fun execute() {
            if (point != null) {
                point!!.putData("label", newName)
            }
            notifyAdapterChanged()
        }

        override fun getDescription(): String = getString(StringIds.rename)
    }

    /**
     * Moves a point within the route.
     */
    private inner class MovePointOp internal constructor(private val fromIndex: Int, private val toIndex: Int) : PointOp(null) {

        /**
         * Reverses execute step by step. For [A,B,C] with from 0 and to 2, execute gives [B,C,A],
         * and undo removes index 2 and inserts it at 0, giving [A,B,C] again.
         */
        override fun undo() {
            val point = routePoints!!.removeAt(toIndex)
            routePoints!!.add(fromIndex, point)
            finishOp()
        }

        /**
         * Edits the backing list directly rather than through the adapter, so finishOp's
         * notifyDataSetChanged is what makes the list redraw.
         */
        override fun execute() {
            val point = routePoints!!.removeAt(fromIndex)
            routePoints!!.add(toIndex, point)
            finishOp()
        }

        override fun getDescription(): String = getString(StringIds.movePoint)
    }

    /**
     * Records an undo/redo-able operation that contains a list of [UndoCommand].
     */
    private inner class UndoGroupOp : PointOp(null) {

        private val ops = ArrayList<UndoCommand>()

        /**
         * Undoes the children in reverse order so later additions are reverted before earlier
         * ones. Each child also calls finishOp, and startLengthTask cancels the task each earlier
         * call started while it is still running.
         */
        override fun undo() {
            for (i in ops.indices.reversed()) {
                ops[i].undo()
            }
            finishOp()
        }

        fun add(op: UndoCommand) {
            ops.add(op)
        }

        fun isEmpty(): Boolean = ops.size == 0

        /**
         * Runs the children in the order they were added. For the waypoint import, this appends
         * points in the order of the returned waypoint list.
         */
        override fun execute() {
            for (op in ops) {
                op.execute()
            }
            finishOp()
        }
    }

    /**
     * Sorts the points.
     */
    private inner class SortPointsOp : PointOp(null) {

        /** The order before the sort, which undo restores. */
        private var earlierOrder: List<AGeoPoint> = emptyList()

        override fun undo() {
            adapter!!.clear()
            adapter!!.addAll(earlierOrder)
            finishOp()
        }

        /**
         * Snapshots the current adapter order before sorting so undo can rebuild it with clear and
         * addAll.
         */
        override fun execute() {
            val pointList = ArrayList<AGeoPoint>()
            for (i in 0 until (adapter?.count ?: 0)) {
                adapter?.getItem(i)?.let {
                    pointList.add(it)
                }
            }
            earlierOrder = ArrayList(pointList)

            adapter!!.clear()

            // Uses AGeoPoint's natural ordering, so the sort result depends on how that type
            // compares points.
            pointList.sort()

            for (i in pointList.indices) {
                adapter!!.insert(pointList[i], i)
            }
            finishOp()
        }

        override fun getDescription(): String = getString(StringIds.sortPoints)
    }

    /**
     * A List adapter to display the route points.
     */
    private inner class RoutepointListAdapter(ctx: Context, private val layoutRes: Int, routePoints: MutableList<AGeoPoint>) :
        ArrayAdapter<AGeoPoint>(ctx, -1, routePoints) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val formatter: CoordinateFormatter = CoordFormatter.fromDefaultPrefs(ctx)

        /**
         * Reuses convertView together with the ViewHolder in its tag when one is offered, so
         * findViewById runs only once for each inflated row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder
            if (convertView == null) {
                v = inflater.inflate(layoutRes, parent, false)
                holder = ViewHolder()
                holder.pos = v.findViewById(ResourceIds.pos)
                holder.label = v.findViewById(ResourceIds.label)
                holder.latLon = v.findViewById(ResourceIds.latLon)
                v.tag = holder

            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }

            val gPoint = getItem(position)!!

            holder.pos.text = getPosLabel(gPoint)
            holder.label.text = getLabel(gPoint)
            holder.latLon.text = formatter.formatPoint(gPoint)

            return v
        }

        inner class ViewHolder {
            lateinit var pos: TextView
            lateinit var label: TextView
            lateinit var latLon: TextView
        }
    }

    /**
     * Falls back to the position label when a point has no label, so unnamed points show their
     * number.
     */
    private fun getLabel(gPoint: AGeoPoint): String {
        return gPoint.getData("label") as String? ?: getPosLabel(gPoint)
    }

    /**
     * Reads the 1-based number stored under rp.pos, or "--" if the point never got one.
     */
    private fun getPosLabel(gPoint: AGeoPoint): String {
        return gPoint.getData("rp.pos") as String? ?: "--"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setOrientationLocked(this, true)

        setContentView(LayoutIds.routePointList)

        listView = findViewById(android.R.id.list)

        val routeNameView = findViewById<TextView>(ResourceIds.routeName)
        routeLength = findViewById(ResourceIds.routeLength)

        // A missing extra yields -1, which leaves route, routePoints and adapter null and the list
        // showing its empty view.
        val routeId = intent.getLongExtra("route_id", -1L)
        if (routeId != -1L) {
            val routeInfoDao = RouteRepository.getInstance(this)
            route = routeInfoDao.getRouteInfo(routeId)
            route?.name?.also {
                routeNameView.text = it
            }
            routePoints = routeInfoDao.getRoutePoints(routeId)
            // Numbers points from 1 in loaded order, so the first point gets "1".
            for (i in routePoints!!.indices) {
                val gp = routePoints!![i]
                gp.putData("rp.pos", (i + 1).toString())
            }
            adapter = RoutepointListAdapter(this, LayoutIds.routePointListItem, routePoints!!)
            listView.adapter = adapter

            startLengthTask()

        }

        listView.emptyView = findViewById(ResourceIds.empty)

        listView.cacheColorHint = 0
        (listView as TouchInterceptor).setDropListener(dropListener)
        (listView as TouchInterceptor).setRemoveListener(removeListener)
        listView.divider = null
        listView.setSelector(android.R.drawable.list_selector_background)
        registerForContextMenu(listView)
        listView.setOnItemClickListener { _, v, _, _ ->
            openContextMenu(v)
        }

        // Created after the adapter and first length task, so any operation executed before this
        // line would find it uninitialized.
        undoContext = UndoStack(getString(StringIds.undo), getString(StringIds.redo))
        undoContext.setListener(this)
    }

    /**
     * Called from onCreate and from every finishOp, so rapid edits cancel the running task and
     * only the last result reaches the header.
     */
    private fun startLengthTask() {
        if (lengthTask != null) {
            if (lengthTask!!.isRunning()) {
                lengthTask!!.cancel(true)
            }
        }

        lengthTask = LengthTask()
        lengthTask!!.execute()
    }

    /**
     * A drop onto the same position records nothing, so no empty history entry appears.
     */
    private val dropListener = TouchInterceptor.DropListener { from, to ->
        if (from != to) {
            undoContext.execute(MovePointOp(from, to))
        }
    }

    /**
     * Only shows a toast with the index and leaves the route unchanged.
     */
    private val removeListener = TouchInterceptor.RemoveListener { which ->
        Toast.makeText(this@P2PRoutePointListActivity, "Remove element $which", Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Item ids 2, 3, 0 and 4 match Menu.FIRST + 1, Menu.FIRST + 2, Menu.NONE and Menu.FIRST +
        // 3 in onOptionsItemSelected.
        menu.add(1, 2, 0, StringIds.undo).setIcon(DrawableIds.undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(1, 3, 0, StringIds.redo).setIcon(DrawableIds.redo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, 0, 0, StringIds.addWaypoints).setIcon(DrawableIds.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, 4, 0, StringIds.sortPoints).setIcon(DrawableIds.sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs again after onChanged calls invalidateOptionsMenu, so undo and redo are enabled and
     * labelled from the current stack state.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        menu.findItem(1609)?.isEnabled = getHasChanges()

        menu.findItem(Menu.FIRST + 1)?.also {
            it.isEnabled = undoContext.canUndo()
            it.title = undoContext.undoLabel
        }

        menu.findItem(Menu.FIRST + 2)?.also {
            it.isEnabled = undoContext.canRedo()
            it.title = undoContext.redoLabel
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            Menu.NONE -> {
                // Request code 0 sends the chosen waypoints back to the requestCode 0 branch of
                // onActivityResult.
                val i = Intent(this, IntentTargetResolver[this].getWaypointListActivityClass(this))
                i.putExtra("req_code", 2)
                startActivityForResult(i, 0)
                true
            }
            Menu.FIRST + 1 -> {
                undoContext.undo()
                true
            }
            Menu.FIRST + 2 -> {
                undoContext.redo()
                true
            }
            Menu.FIRST + 3 -> {
                undoContext.execute(SortPointsOp())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)

        menu.add(0, 1, 0, StringIds.rename)
        // Remove is offered only when there are more than two points, so the context menu can
        // never reduce a route below two.
        if (adapter?.count!! > 2) {
            menu.add(0, 0, 0, CommonStrings.remove)
        }
    }

    override fun onResume() {
        super.onResume()

        ScreenUtils.setOrientationLocked(this, true)
    }

    /**
     * Releases the orientation lock that onCreate and onResume set.
     */
    override fun onPause() {
        // Unlocks before the superclass pause so the lock does not persist after the activity
        // leaves the foreground.
        ScreenUtils.setOrientationLocked(this, false)

        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            0 -> {
                // New points are numbered after the existing ones; with 3 points the first added
                // waypoint gets "4" and the next "5".
                var wpIdx = routePoints!!.size + 1
                val wpDao = WayPointManager.getInstance(this)
                val selWPsIds = data?.getLongArrayExtra("wps_ids")
                if (selWPsIds?.isNotEmpty() == true) {
                    val wps = wpDao.getWayPoints(selWPsIds)
                    // Collects all additions into one group so a single undo removes the whole
                    // batch.
                    val opVoc = UndoGroupOp()
                    for (wp in wps!!) {
                        val gp = AGeoPoint(wp.geoPoint)
                        gp.putData("label", wp.name)
                        gp.putData("rp.pos", wpIdx.toString())
                        opVoc.add(AddPointOp(gp))
                        wpIdx++
                    }
                    // Skips an empty batch so the undo history gets no entry that does nothing.
                    if (!opVoc.isEmpty()) {
                        undoContext.execute(opVoc)
                    }
                }
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val adapterMenuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo

        val point = adapter?.getItem(adapterMenuInfo.position)

        return when (item.itemId) {
            0 -> {
                undoContext.execute(RemovePointOp(point!!))
                true
            }
            1 -> {
                this.selectedPoint = point
                val dlg = NameInputDialogFragment()
                val args = Bundle()
                args.putString("name.sug", getLabel(selectedPoint!!))
                args.putString("title", getString(StringIds.rename))
                // The action code 169 is checked again in onNameResult so only this dialog's
                // result triggers a rename.
                args.putInt("action", 169)
                dlg.arguments = args
                DialogHelper.showDialogFragment(this@P2PRoutePointListActivity, dlg)
                true
            }
            else -> false
        }
    }

    override fun onSaveAction() {
        // Saves routePoints, which already holds every edit made through the adapter and
        // MovePointOp.
        RouteRepository.getInstance(this).updateRoutePoints(route!!, routePoints!!)
        Toast.makeText(this, StringIds.routeSaved, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Called by UndoStack after its state changes; the changed flag follows whether any history
     * exists.
     */
    override fun onChanged() {
        setHasChanges(undoContext.hasHistory())
        invalidateOptionsMenu()
    }

    override fun onNameResult(action: Int, name: String, itemIds: LongArray?, extra: Bundle?) {
        // Ignores results from other dialogs and does nothing if no point was selected.
        if (action == 169) {
            if (selectedPoint != null) {
                renamePoint(selectedPoint!!, name)
            }
        }
    }
}
