package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coords.CoordFormat
import app.dialog.MapIconAdapter
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager

/**
 * The editor of a waypoint's name, note, position (decimal degrees, WGS84) and map icon (picked
 * from a row of the icons), shared by the screens that add and edit waypoints. Save refuses a
 * blank name and a position out of range.
 */
abstract class BaseWaypointEditorActivity : BaseToolbarActivity(), MapIconAdapter.IconClickListener {

    protected val store: WayPointManager by lazy { WayPointManager.getInstance(this) }

    /** The waypoint edited; null for a new one. */
    protected var wayPoint: WayPoint? = null
        private set

    private lateinit var etName: EditText
    private lateinit var etNote: EditText
    private lateinit var etLat: EditText
    private lateinit var etLon: EditText
    private lateinit var ivIcon: ImageView
    private val iconDrawer by lazy { MapIconDrawer(this) }

    /** The index of the waypoint's map icon. */
    private var iconIndex = 0

    /** The waypoint to edit, null for a new one. */
    protected abstract fun loadWayPoint(): WayPoint?

    /** Stores [wp] (a new one when its id is -1); false when it was not stored. */
    protected abstract fun storeWayPoint(wp: WayPoint): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        etName = findViewById(R.id.et_name)
        etNote = findViewById(R.id.et_desc)
        etLat = findViewById(R.id.et_lat)
        etLon = findViewById(R.id.et_lon)

        val wp = loadWayPoint()
        wayPoint = wp
        if (savedInstanceState == null && wp != null) {
            etName.setText(wp.name)
            etNote.setText(wp.note)
            etLat.setText(CoordFormat.formatCoordinate(wp.latitude))
            etLon.setText(CoordFormat.formatCoordinate(wp.longitude))
        }
        ivIcon = findViewById(R.id.iv_icon)
        onIconSelected(savedInstanceState?.getInt("icon") ?: wp?.index ?: 0)
        findViewById<RecyclerView>(R.id.rv_icons).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = MapIconAdapter(context, iconDrawer.waypointIcons, this@BaseWaypointEditorActivity)
        }
        findViewById<Button>(R.id.bt_save).setOnClickListener { save() }
    }

    override fun onIconSelected(index: Int) {
        iconIndex = index
        iconDrawer.getIcon(index)?.let { ivIcon.setImageResource(it.iconResId) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("icon", iconIndex)
    }

    private fun save() {
        val name = etName.text.toString().trim()
        val lat = etLat.text.toString().trim().toDoubleOrNull()
        val lon = etLon.text.toString().trim().toDoubleOrNull()
        when {
            name.isEmpty() -> etName.error = getString(R.string.name_required)
            lat == null || lat !in -90.0..90.0 -> etLat.error = getString(R.string.invalid_latitude)
            lon == null || lon !in -180.0..180.0 -> etLon.error = getString(R.string.invalid_longitude)
            else -> {
                val wp = wayPoint ?: WayPoint(name, lat, lon, System.currentTimeMillis())
                wp.name = name
                wp.note = etNote.text.toString().trim().ifEmpty { null }
                wp.setPosition(lat, lon)
                wp.index = iconIndex
                if (storeWayPoint(wp)) finish()
            }
        }
    }

    /**
     * Inserts the new waypoint [wp] into folder [folderId] (-1: none), unless the free version's
     * limit is reached (then says so).
     */
    protected fun insertWayPoint(wp: WayPoint, folderId: Long): Boolean {
        if (WaypointLimit.isReached(this)) {
            CacheDirProvider.showLimitReachedDialog(this)
            return false
        }
        val id = store.insertWayPoint(wp, true)
        if (id != -1L && folderId != -1L) {
            val values = android.content.ContentValues()
            values.put("parentId", folderId)
            store.updateWayPointValues(id, values)
        }
        return id != -1L
    }
}
