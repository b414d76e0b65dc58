/*
 * Runs the map's measuring mode as an appcompat action mode. onCreateActionMode takes the
 * measurement overlay from the activity, inflates the value display and, when possible, on-screen
 * cursors with path/area radio buttons, builds the menu, freezes map gestures and sets the active
 * flag. The activity forwards touches through isHit, handleTouch and handleTouchUp, which change
 * the Measurement. refreshUi then recomputes the shown length or area and invalidates the menu, so
 * onPrepareActionMode re-evaluates which items are enabled or visible. Menu items branch to
 * undo/redo, dialogs, stored measurements and shape export, and onDestroyActionMode reverses the
 * setup.
 */
package com.miberen.mapapp.actionmodes

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.view.ActionMode

import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapView
import com.miberen.mapapp.MapViewProvider
import com.miberen.mapapp.Measurement
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StoredMeasurementsFragmentActivity
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.views.OnScreenCursorsView

import util.ActivityLauncher
import app.coords.DialogHelper
import app.coords.LastKnownLocationSource
import app.coords.LogUtil
import util.OverlayHelper
import app.coords.ScreenUtils
import app.coords.UnitFormatter
import app.coords.DistanceFormatter
import app.coords.UtmConverter
import app.coords.UtmCoord

import app.dialog.MultiEditDialogFragment
import app.dialog.WaypointPickerFragment

import app.export.KmlParser
import app.export.TrackRecorder

import data.MeasurementStore
import data.ShapeStore
import data.WayPointManager

import entity.StoredMeasurement

import geom.ShapeFactory

import common.CommonDimens
import res.CommonStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements both the action mode callback and MapViewProvider. If measurementId is not -1 the
 * stored measurement is loaded when the mode starts; otherwise any waypointIds are loaded.
 */
class MeasureActionModeCallback(
    private val mapActivity: TileMapActivity,
    private val measurementId: Long = -1L,
    private val waypointIds: LongArray? = null
) : ActionMode.Callback, MapViewProvider {

    /**
     * Assigned only in onCreateActionMode, where measurement is also assigned, so updateValues
     * touches these views only after both exist.
     */
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvValLength: TextView
    private lateinit var tvValArea: TextView
    private lateinit var tvValPerimeter: TextView

    /**
     * Both stay null until setLengthUnit or setAreaUnit is called, and are passed unchanged to
     * UnitFormatter when values are formatted.
     */
    private var lengthUnit: UnitFormatter.DistanceSettings? = null
    private var areaUnit: UnitFormatter.DistanceSettings? = null

    /**
     * These stay null when the screen corners fall in different UTM zones or the setup throws, and
     * every use goes through ?. so that case is skipped quietly.
     */
    private var cursorContainer: View? = null
    private var centerMarker: ImageView? = null
    private var cursorsView: OnScreenCursorsView? = null

    private var rbTypePath: RadioButton? = null
    private var rbTypeArea: RadioButton? = null

    /**
     * Set by setType just before it checks a radio button by code, so the checked-change listeners
     * skip startMeasurement; whichever listener runs first clears it.
     */
    private var suppressChecks = false

    private var measurement: Measurement? = null
    private var actionMode: ActionMode? = null
    private var active: Boolean = false

    /**
     * Reused buffer that computeValues fills; measurementSummary reads the values from the last
     * updateValues call instead of recomputing them.
     */
    private val measureValues = Measurement.Values()
    private val unitFormatter = DistanceFormatter()

    /**
     * Both stores are queried on each onPrepareActionMode to decide whether the waypoint and
     * stored-measurement items are visible.
     */
    private val measurementStore = MeasurementStore.getInstance(mapActivity)
    private val wayPointStore = WayPointManager.getInstance(mapActivity)

    /**
     * getDimension returns pixels, so each cursor tap scrolls the measurement by this many pixels
     * along one axis.
     */
    private val cursorStep = mapActivity.resources.getDimension(CommonDimens.cursorStep)

    override val mapView: MapView
        get() = mapActivity.mapView

    override fun setType(type: StoredMeasurement.Type) {
        suppressChecks = true
        when (type) {
            StoredMeasurement.Type.PATH -> rbTypePath?.isChecked = true
            StoredMeasurement.Type.AREA -> rbTypeArea?.isChecked = true
        }
        // A button already checked fires no listener, so the flag is cleared here too.
        suppressChecks = false
        refreshUi()
    }

    /**
     * False while the mode is inactive or no measurement overlay was found, so the activity
     * handles the touch itself.
     */
    fun isHit(x: Float, y: Float): Boolean =
        active && measurement?.hitTest(x, y, mapView) == true

    /**
     * The UI is refreshed only when the measurement reports that it consumed the event, which
     * keeps unrelated moves from recomputing values.
     */
    fun handleTouch(e: MotionEvent): Boolean {
        if (!active)
            return false
        if (measurement?.onTouch(e, mapView) == true) {
            refreshUi()
            return true
        }
        return false
    }

    fun handleTouchUp(e: MotionEvent): Boolean {
        if (!active)
            return false
        val consumed = measurement?.onTouchUp(e, mapActivity.mapView) == true
        // Values are recomputed only on a real ACTION_UP; other events the measurement consumes,
        // such as a cancel, leave the display unchanged.
        if (consumed && e.action == MotionEvent.ACTION_UP)
            refreshUi()
        return consumed
    }

    /**
     * Chooses the launcher call by the current measurement type; nothing happens without a
     * measurement.
     */
    private fun startTypeAction() {
        val m = measurement ?: return
        when (m.type) {
            StoredMeasurement.Type.PATH -> ActivityLauncher.pickPath(mapActivity, 4565)
            StoredMeasurement.Type.AREA -> ActivityLauncher.pickArea(mapActivity, 4566)
        }
    }

    /**
     * Saves with id -1L, the centre of the points' bounding box and the current zoom, then ends
     * the mode and opens the stored measurement list.
     */
    fun saveMeasurement(name: String, desc: String) {
        val m = measurement ?: return
        val store = MeasurementStore.getInstance(mapActivity)
        val center = BBox84.fromPoints(m.points).getCenter()
        store.insert(
            StoredMeasurement(
                -1L,
                name,
                desc,
                System.currentTimeMillis(),
                m.type.code,
                center.latitude,
                center.longitude,
                mapView.zoomLevel,
                m.points
            )
        )
        Toast.makeText(mapActivity, StringIds.measurementSaved, Toast.LENGTH_LONG).show()
        // Finishing triggers onDestroyActionMode, which removes the measurement overlay, so the
        // insert has to happen before this call.
        finishActionMode()
        mapActivity.startActivity(Intent(mapActivity, StoredMeasurementsFragmentActivity::class.java))
    }

    fun finishActionMode() {
        actionMode?.finish()
    }

    /**
     * A first call closes the fragment tagged "stored_measurements" if it is showing; only when no
     * such fragment exists does it end the action mode.
     */
    fun dismissStoredMeasurements() {
        val fm = mapActivity.supportFragmentManager
        val f = fm.findFragmentByTag("stored_measurements")
        if (f != null) fm.beginTransaction().remove(f).commit()
        else finishActionMode()
    }

    private fun refreshUi() {
        updateValues()
        // Invalidating makes the framework call onPrepareActionMode again, so undo/redo enablement
        // follows the newest edit.
        actionMode?.invalidate()
        // The cursor pad is shown only while a point of the measurement is selected.
        cursorsView?.visibility =
            if (measurement?.selected != null) View.VISIBLE else View.GONE
    }

    /**
     * Appends at the end of the measurement and, by default, recentres the map on the new point.
     */
    fun addPoint(gp: AGeoPoint, centerView: Boolean = true) {
        val m = measurement ?: return
        val view = mapActivity.mapView
        m.appendPoint(view, gp)
        refreshUi()
        if (centerView)
            view.setMapCenter(gp)
        view.invalidateMap()
    }

    fun isActive(): Boolean = active

    fun loadWayPoints(wpIDs: LongArray) {
        val wpStore = WayPointManager.getInstance(mapActivity)
        // The waypoint query runs on the IO dispatcher and the result is applied on Main. A null
        // result from the store skips everything, including the map move.
        CoroutineScope(Dispatchers.Main).launch {
            val box = withContext(Dispatchers.IO) {
                wpStore.getWayPoints(wpIDs)?.let { points -> points to BBox84.fromPoints(points) }
            }
            box?.let { (points, bbox) ->
                measurement?.apply {
                    // Updates are disabled while points are appended in bulk, and the history is
                    // cleared so undo cannot step back into the points that were there before the
                    // load.
                    updatesEnabled = false
                    history.clear()
                    this.points.clear()
                    points.forEach { appendPoint(mapActivity.mapView, it.geoPoint) }
                    updatesEnabled = true
                }
                refreshUi()
                val mapView = mapActivity.mapView
                // The zoom is computed from the waypoints' bounding box before the centre is set,
                // so all loaded waypoints fit on screen.
                val zoom = mapView.getZoomLevelForBBox(bbox)
                mapView.setMapCenter(bbox.getCenter())
                mapView.setZoomLevel(zoom)
                mapView.invalidateMap()
            }
        }
    }

    fun setAreaUnit(unit: UnitFormatter.DistanceSettings?) {
        areaUnit = unit
    }

    fun setLengthUnit(unit: UnitFormatter.DistanceSettings?) {
        lengthUnit = unit
    }

    /**
     * Loads on IO and applies on Main. If the id is not found, store.load is expected to give null
     * and nothing changes.
     */
    fun loadMeasurement(id: Long) {
        val store = MeasurementStore.getInstance(mapActivity)
        CoroutineScope(Dispatchers.Main).launch {
            val sm = withContext(Dispatchers.IO) {
                store.load(id)
            }
            sm?.let {
                measurement?.apply {
                    updatesEnabled = false
                    history.clear()
                    points.clear()
                    sm.points.forEach { gp -> appendPoint(mapActivity.mapView, gp) }
                    // Type code 0 gives PATH and any other code gives AREA, so a stored code of 1
                    // or 2 both produce an area.
                    val type = if (sm.typeCode == 0) StoredMeasurement.Type.PATH else StoredMeasurement.Type.AREA
                    if (type != this.type) {
                        changeType(type)
                        // Syncs the radio buttons through setType, whose suppressChecks flag keeps
                        // the listeners from restarting the measurement just loaded.
                        this@MeasureActionModeCallback.setType(type)
                    }
                    updatesEnabled = true
                }
                refreshUi()
                val mapView = mapActivity.mapView
                mapView.setMapCenter(sm.latitude, sm.longitude)
                mapView.setZoomLevel(sm.zoomLevel)
                mapView.invalidateMap()
            }
        }
    }

    /**
     * Builds a two-field edit dialog. The hints and suggestions are parallel arrays: the first
     * field is prefilled with the measurement's location, the second with its formatted value.
     * Action 34542 is handed to the dialog with the rest.
     */
    private fun showSuggestionDialog() {
        val c = mapActivity.applicationContext
        val frag = MultiEditDialogFragment()
        val args = Bundle()
        args.putString("title", c.getString(StringIds.suggestionTitle))
        args.putStringArray(
            "text.hints", arrayOf(
                c.getString(CommonStrings.hintFirst), c.getString(StringIds.suggestionHint)
            )
        )
        args.putStringArray(
            "text.sugs", arrayOf(
                describeLocation(this, c), measurementSummary(this, c)
            )
        )
        args.putInt("action", 34542)
        frag.arguments = args

        DialogHelper.showDialogFragment(mapActivity.supportFragmentManager, frag)
    }

    fun startActionMode() {
        // The returned mode is kept so finishActionMode and refreshUi can reach it; it stays null
        // if startSupportActionMode returns null.
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * Child 0 of the switcher shows a path's length; child 1 shows an area together with its
     * perimeter. The child is switched only when it differs from the one displayed.
     */
    fun updateValues() {
        measurement?.apply {
            computeValues(measureValues)
            when (type) {
                StoredMeasurement.Type.PATH -> {
                    tvValLength.text = UnitFormatter.formatDistance(measureValues.length, lengthUnit, unitFormatter)
                        .format(mapActivity)
                    if (viewSwitcher.displayedChild != 0)
                        viewSwitcher.displayedChild = 0
                }
                StoredMeasurement.Type.AREA -> {
                    tvValArea.text =
                        UnitFormatter.formatArea(measureValues.area, areaUnit, unitFormatter).format(mapActivity)
                    tvValPerimeter.text = "${mapActivity.getString(StringIds.perimeterLabel)}: " +
                            UnitFormatter.formatDistance(measureValues.length, lengthUnit, unitFormatter)
                                .format(mapActivity)
                    if (viewSwitcher.displayedChild != 1)
                        viewSwitcher.displayedChild = 1
                }
            }
        }
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Undo and redo return true only when the measurement actually changed; otherwise
            // control falls through to return false.
            1 -> if (measurement?.undo() == true) {
                refreshUi()
                return true
            }
            2 -> if (measurement?.redo() == true) {
                refreshUi()
                return true
            }
            3 -> {
                startTypeAction()
                return true
            }
            4 -> {
                try {
                    // The activity class is named by a string resource and loaded by reflection. A
                    // missing class is only logged, and the click still counts as handled.
                    val cls = Class.forName(mapActivity.getString(StringIds.pickerClassName))
                    mapActivity.startActivity(Intent(mapActivity, cls))
                } catch (e: ClassNotFoundException) {
                    LogUtil.logException(e)
                }
                return true
            }
            5 -> {
                showSuggestionDialog()
                return true
            }
            6 -> {
                val i = Intent(mapActivity, StoredMeasurementsFragmentActivity::class.java)
                mapActivity.startActivityForResult(i, 45764)
                return true
            }
            10 -> {
                measurement?.apply {
                    // Paths become line shapes and areas polygon shapes. The shape list opens only
                    // when ShapeStore.add returns an id other than -1L.
                    val shape = when (type) {
                        StoredMeasurement.Type.PATH -> ShapeFactory.line(mapActivity, points)
                        StoredMeasurement.Type.AREA -> ShapeFactory.polygon(mapActivity, points)
                    }
                    val sStore = ShapeStore.getInstance(mapActivity)
                    val name = mapActivity.getString(StringIds.noLocationText)
                    if (sStore.add(shape, name, describe(mapActivity)) != -1L) {
                        with(Intent(mapActivity, ShapeListFragmentActivity::class.java)) {
                            mapActivity.startActivity(this)
                        }
                    }
                }
                return true
            }
            11 -> {
                val view = mapActivity.mapView
                val kml = KmlParser()
                // Parses a KML file bundled in the app's assets into a TrackRecorder. first()
                // throws NoSuchElementException if no track or segment was read.
                val track = TrackRecorder().also {
                    kml.readStream(mapActivity, it, mapActivity.assets.open("Umriss_BRD.kml"), null)
                }
                val points = track.getTracks().first().segments.first().points
                // Points are appended to whatever the measurement already holds, and the map then
                // zooms to the bounding box of the appended points.
                points?.forEach { pt -> measurement?.appendPoint(view, AGeoPoint(pt.latitude, pt.longitude)) }
                points?.let {
                    val bbox = BBox84.fromPoints(it)
                    view.setMapCenter(bbox.getCenter())
                    view.setZoomLevel(view.getZoomLevelForBBox(bbox))
                    view.invalidateMap()
                    refreshUi()
                }
                return true
            }
            12 -> {
                // Opens the waypoint picker with mode 1 and request code 2318, passing the current
                // map centre as orderLoc.
                val center = mapActivity.mapView.getMapCenter(AGeoPoint())
                val frag = WaypointPickerFragment()
                val args = Bundle()
                args.putInt("mode", 1)
                args.putInt("reqCode", 2318)
                args.putParcelable("orderLoc", LastKnownLocationSource.toLocation(center))
                frag.arguments = args
                DialogHelper.showDialogFragment(mapActivity, frag)
                return true
            }
        }
        return false
    }

    /**
     * Dialog return value carrying a distance unit. The unit is written with writeSerializable and
     * read back with readSerializable, in the same order.
     */
    class RetValueUnit(val unit: DistanceFormatter.Unit) : ExpandableListViewDialogFragment.RetValue() {
        private constructor(parcel: Parcel) : this(parcel.readSerializable() as DistanceFormatter.Unit)

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(unit)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RetValueUnit> = object : Parcelable.Creator<RetValueUnit> {
                override fun createFromParcel(parcel: Parcel): RetValueUnit = RetValueUnit(parcel)
                override fun newArray(size: Int): Array<RetValueUnit?> = arrayOfNulls(size)
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Orientation stays locked for the whole mode and is unlocked again in
        // onDestroyActionMode.
        ScreenUtils.setOrientationLocked(mapActivity, true)

        // The cast allows null, so a missing overlay leaves measurement null and every later
        // measurement?. call does nothing.
        measurement = mapActivity.getOverlayManager()?.getOverlay(OverlayManager.OVERLAY_MEASUREMENT) as Measurement?
        val mapView = mapActivity.mapView
        val inflater = mapActivity.layoutInflater

        val v = inflater.inflate(LayoutIds.measureActionLayout, mapActivity.mapContainer, false)

        viewSwitcher = v.findViewById(ResourceIds.viewSwitcher)
        tvValLength = v.findViewById(ResourceIds.tvValLength)
        tvValArea = v.findViewById(ResourceIds.tvValArea)
        tvValPerimeter = v.findViewById(ResourceIds.tvValPerimeter)
        // Starts the perimeter text at zero, formatted with no unit settings.
        tvValPerimeter.text = UnitFormatter.formatDistance(0.0, null, null).format(mapActivity)

        //Only add on-screen cursors if the top-left and bottom-right corners of the current screen lie in the same UTM zone.
        try {
            val converter = UtmConverter()
            val viewBounds = Rect()
            mapView.getViewBounds(viewBounds)
            // Both corners are normalized before UTM conversion. If the two zone keys differ, the
            // cursor pad is never created.
            val tl = AGeoPoint().also { mapView.pixelToGeo(viewBounds.left.toFloat(), viewBounds.top.toFloat(), it); it.normalize() }
            val br = AGeoPoint().also { mapView.pixelToGeo(viewBounds.right.toFloat(), viewBounds.bottom.toFloat(), it); it.normalize() }
            val utmTL = UtmCoord().also { converter.gpToUtm(tl, it) }
            val utmBR = UtmCoord().also { converter.gpToUtm(br, it) }

            if (utmTL.zoneKey() == utmBR.zoneKey()) {
                cursorContainer = inflater.inflate(LayoutIds.cursorsLayout, mapActivity.mapContainer, false)
                cursorsView = cursorContainer!!.findViewById(ResourceIds.onScreenCursors)
                cursorsView!!.setListener(object : OnScreenCursorsView.CursorListener {
                    override fun onHit(hitDir: OnScreenCursorsView.HitDirection) {
                        when (hitDir) {
                            OnScreenCursorsView.HitDirection.Up -> measurement?.scroll(mapView, 0f, -cursorStep)
                            OnScreenCursorsView.HitDirection.Down -> measurement?.scroll(mapView, 0f, cursorStep)
                            OnScreenCursorsView.HitDirection.Left -> measurement?.scroll(mapView, -cursorStep, 0f)
                            OnScreenCursorsView.HitDirection.Right -> measurement?.scroll(mapView, cursorStep, 0f)
                            else -> {}
                        }
                        mapView.invalidateMap()
                        refreshUi()
                    }
                })

                rbTypePath = cursorContainer!!.findViewById(ResourceIds.rbTypePath)
                rbTypePath?.setOnCheckedChangeListener { b, c -> onPathChecked(mapView, b, c) }
                rbTypeArea = cursorContainer!!.findViewById(ResourceIds.rbTypeArea)
                rbTypeArea?.setOnCheckedChangeListener { b, c -> onAreaChecked(mapView, b, c) }

                // The container is added hidden, anchored to the bottom-left of the map container.
                cursorContainer!!.visibility = View.GONE
                mapActivity.mapContainer.addView(
                    cursorContainer, RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    })
                OverlayHelper.attach(mapActivity, cursorContainer!!)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        v.setOnClickListener { onViewClicked(it) }
        mode.customView = v

        val res = mapActivity.resources
        // The marker is created only on the first start; a later start with the same callback
        // keeps the existing marker.
        if (centerMarker == null) {
            val padding = res.getDimensionPixelSize(DimenIds.centerMarkerPadding)
            val marker = ImageView(mapActivity).apply {
                setBackgroundColor(0xffcccccd.toInt())
                visibility = View.GONE
                setPadding(padding, padding, padding, padding)
            }
            // The marker's side is a third of the smaller screen dimension; for example, 1080 px
            // gives a 360 px square.
            val markerSize = (ScreenUtils.getMinScreenSize(mapActivity) / 3.0).toInt()
            mapActivity.mapContainer.addView(
                marker, RelativeLayout.LayoutParams(
                    markerSize, markerSize
                ).apply {
                    addRule(RelativeLayout.ALIGN_LEFT)
                    topMargin = res.getDimensionPixelSize(DimenIds.centerMarkerTop)
                    leftMargin = res.getDimensionPixelSize(DimenIds.centerMarkerLeft)
                }
            )
            measurement?.setSpotView(marker)
            centerMarker = marker
        }

        measurement?.attachListener(this)

        // These item ids must match the cases in onActionItemClicked and the findItem calls in
        // onPrepareActionMode.
        menu.add(Menu.NONE, 1, Menu.NONE, StringIds.undo).setIcon(DrawableIds.undo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 2, Menu.NONE, StringIds.redo).setIcon(DrawableIds.redo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 3, Menu.NONE, StringIds.typeLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 4, Menu.NONE, StringIds.settingsLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 5, Menu.NONE, StringIds.suggestionTitle)
        menu.add(Menu.NONE, 6, Menu.NONE, StringIds.storedMeasurements)
        menu.add(Menu.NONE, 10, Menu.NONE, StringIds.saveAsShape).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 11, Menu.NONE, StringIds.measureOutline).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 12, Menu.NONE, StringIds.addWaypoints).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        mapActivity.disableMapGestures()
        mapActivity.hideMapControls()
        // active is set only after all views and the menu exist, so the touch handlers cannot act
        // on a half-built mode.
        active = true

        // A stored measurement id takes precedence; waypoints are loaded only when no id was
        // passed.
        if (measurementId != -1L)
            loadMeasurement(measurementId)
        else waypointIds?.let { loadWayPoints(it) }

        return true
    }

    /**
     * Only a check event that is not suppressed restarts the measurement as a path. An uncheck
     * does nothing but still clears the flag.
     */
    private fun onPathChecked(mapView: ScreenTileMapView2, b: CompoundButton?, checked: Boolean) {
        if (!suppressChecks && checked) {
            measurement?.startMeasurement(mapView, StoredMeasurement.Type.PATH)
            refreshUi()
        }
        suppressChecks = false
    }

    /**
     * Counterpart of onPathChecked: a check event that is not suppressed restarts the measurement
     * as an area.
     */
    private fun onAreaChecked(mapView: ScreenTileMapView2, b: CompoundButton?, checked: Boolean) {
        if (!suppressChecks && checked) {
            measurement?.startMeasurement(mapView, StoredMeasurement.Type.AREA)
            refreshUi()
        }
        suppressChecks = false
    }

    /**
     * Tapping the custom view runs the same action as the Type menu item.
     */
    private fun onViewClicked(v: View) {
        startTypeAction()
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The cursor container is released from OverlayHelper before it is removed, the reverse of
        // the attach done in onCreateActionMode.
        cursorContainer?.let {
            OverlayHelper.release(mapActivity, it)
            mapActivity.mapContainer.removeView(it)
        }
        mapActivity.getOverlayManager()?.removeOverlay(OverlayManager.OVERLAY_MEASUREMENT)
        mapActivity.restoreMapGestures()
        mapActivity.showMapControls()
        mapActivity.resetMapState()
        ScreenUtils.setOrientationLocked(mapActivity, false)
        // Clearing active makes isHit and the touch handlers return false from here on.
        active = false
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Undo and redo stay disabled without a measurement.
        menu.findItem(1).isEnabled = measurement?.canUndo() == true
        menu.findItem(2).isEnabled = measurement?.canRedo() == true
        // The waypoint item is visible only if at least one waypoint exists, the suggestion item
        // only once there are two or more points, and the stored list only if anything is stored.
        menu.findItem(12).isVisible = wayPointStore.countWayPoints() > 0
        menu.findItem(5).isVisible = (measurement?.points?.size ?: 0) > 1
        menu.findItem(6).isVisible = measurementStore.count() > 0
        return true
    }

    companion object {
        /**
         * Returns "" without a measurement. For an area it joins both values, as in "<area> /
         * <perimeter label>: <length>".
         */
        private fun measurementSummary(callback: MeasureActionModeCallback, c: Context) = callback.measurement?.let {
            when (it.type) {
                StoredMeasurement.Type.PATH -> UnitFormatter.formatDistance(
                    callback.measureValues.length,
                    callback.lengthUnit,
                    callback.unitFormatter
                ).format(c)

                StoredMeasurement.Type.AREA -> {
                    val areaStr = UnitFormatter.formatArea(
                        callback.measureValues.area,
                        callback.areaUnit,
                        callback.unitFormatter
                    ).format(c)
                    val perimStr = callback.mapActivity.getString(StringIds.perimeterLabel) + ": " +
                            UnitFormatter.formatDistance(
                                callback.measureValues.length, callback.lengthUnit,
                                callback.unitFormatter
                            ).format(c)
                    "$areaStr / $perimStr"
                }
            }
        } ?: ""

        /**
         * Formats the centre of the points' bounding box with the coordinate format from default
         * preferences; without a measurement it returns the no-location string.
         */
        private fun describeLocation(callback: MeasureActionModeCallback, c: Context): String =
            callback.measurement?.let {
                val bbox = BBox84.fromPoints(it.points)
                val loc = bbox.getCenter()
                val coordFormatter = CoordFormatter.fromDefaultPrefs(c)
                coordFormatter.formatPoint(loc)
            } ?: c.getString(StringIds.noLocationText)
    }
}
