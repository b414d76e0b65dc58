/*
 * Shows a single waypoint, loaded by the id in the "wp.id" intent extra. The screen has a
 * collapsing header with icon, name, description, coordinates and altitude, favorite and pinned
 * switches, a tile map preview, and a content container that holds a photo, animated map or
 * progress fragment. The activity registers with WayPointManager in onCreate and unregisters in
 * onDestroy, and onItemsChanged reloads and rebinds the waypoint when it is edited elsewhere. The
 * content fragments are swapped by tag: each show method removes the first fragment found by
 * findContentFragment before adding its own. A picked photo flows through the result launcher and
 * handleActivityResult into the photo fragment and the manager, and confirm dialogs report back
 * through onDialogResult using the menu ids as action codes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import common.R as CommonR
import data.WayPointManager
import app.dialog.ConfirmDialogFragment
import dialog.DescriptionEditorFragment
import app.dialog.ExportDialog
import dialog.ListSelectFragment
import dialog.MapPointFragment
import info.InfoDialogFragment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import photo.R as PhotoR
import app.coords.DialogHelper
import app.coords.PlainTileDownloadTask
import app.coords.LogUtil
import utils.PhotoIntents
import app.coords.StatFsHelper
import app.coords.StopDurationFormatter
import app.coords.UnitFormatter
import utils.navigateFromHere
import app.coords.navigateTo

/**
 * Implements the listener interfaces so that the map preview, the photo fragment, the list-select
 * and confirm dialogs, and the WayPointManager can all call back into this activity.
 */
class WaypointDetailsActivity : AppCompatActivity(), TileMapPreviewFragment.Listener, CacheActionListener,
    ListSelectFragment.Listener, ConfirmDialogFragment.ConfirmDialogListener, PhotoFragment.Listener,
    TileMapPreviewFragment.PhotoListener {

    /**
     * Fragment tags identify what the content container holds. The menu ids MNU_DELETE_PHOTO and
     * MNU_DELETE are also sent as the "action" code of confirm dialogs and matched again in
     * onDialogResult, so they must stay distinct.
     */
    companion object {
        private const val FRAG_MAP = "frag_map"
        private const val FRAG_PHOTO = "frag_photo"
        private const val FRAG_PROGRESS = "frag_progress"

        private const val MNU_SHOW_ON_MAP = 1
        private const val MNU_PICK_PHOTO = 2
        private const val MNU_SHARE = 5
        private const val MNU_SHARE_PHOTO = 6
        private const val MNU_DELETE_PHOTO = 7
        private const val MNU_SEARCH_ALT = 8
        private const val MNU_DELETE = 9
        private const val MNU_CLEAN_PHOTOS = 11
        private const val MNU_PHOTO_OPTIONS = 12
        private const val MNU_NAV_HERE = 14
        private const val MNU_NAV_FROM_HERE = 15
    }

    /**
     * Assigned in onCreate before any listener is registered, and also used as the source of truth
     * whenever the waypoint is reloaded.
     */
    private lateinit var wpMan: WayPointManager
    private lateinit var mapIcons: MapIconDrawer
    /**
     * Null when the id extra is absent or the manager finds nothing. onItemsChanged replaces it,
     * and most menu actions do nothing while it is null.
     */
    private var wayPoint: WayPoint? = null
    /**
     * Becomes true only after a successful elevation lookup, which disables the lookup menu item
     * in onPrepareOptionsMenu for the rest of this instance.
     */
    private var altitudeSet = false

    private lateinit var contentView: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvAlt: TextView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var ivBg: ImageView

    private val useViewPhotoActivity = true

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches the started state.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onPhotoPickResult(result)
        }

    /**
     * Only RESULT_OK is forwarded, so a cancelled picker leaves the content area unchanged.
     */
    private fun onPhotoPickResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            handleActivityResult(result.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wp_details_2)

        val ctl = findViewById<View>(R.id.collapsing_toolbar)
        collapsingToolbarLayout = ctl as CollapsingToolbarLayout

        // -1 is the default when the extra is absent, and loadWayPoint treats it as "no waypoint".
        val wpId = intent.getLongExtra("wp.id", -1)

        // One listener is shared by the name and description views. openDescriptionEditor compares
        // the tapped view with tvDesc to decide whether the description field gets focus.
        val clickListener = View.OnClickListener { v: View -> openDescriptionEditor(this, wpId, v) }

        contentView = findViewById(R.id.root)
        ivBg = findViewById<View>(R.id.iv_icon) as ImageView

        val tvName = findViewById<View>(R.id.tv_name) as TextView
        tvName.setOnClickListener(clickListener)
        this.tvName = tvName

        val tvDesc = findViewById<View>(R.id.tv_desc) as TextView
        tvDesc.setOnClickListener(clickListener)
        this.tvDesc = tvDesc

        val tvPos = findViewById<TextView>(R.id.tv_pos)
        tvAlt = findViewById(R.id.tv_alt)

        viewFlipper = findViewById(R.id.viewflipper)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = MapIconDrawer(this)

        wpMan = WayPointManager.getInstance(this)
        wpMan.addListener(this)

        val wp = loadWayPoint(wpId)
        wayPoint = wp

        // With no waypoint, the layout stays as inflated, with no data bound and no content
        // fragment added.
        if (wp != null) {
            bindWayPoint(wp)

            val coords = CoordFormatter.fromDefaultPrefs(applicationContext)
            val text = coords.formatCoords(wp.latitude, wp.longitude)
            tvPos.text = text
            tvPos.setOnClickListener { v ->
                openGpsPoint(this, wp, v)
            }

            // Runs only on first creation. After recreation the fragment manager restores the
            // previous content fragment, and adding another would stack a second one in the
            // container.
            if (savedInstanceState == null) {
                val photoInfos = wpMan.getPhotos(wp.id)
                val photoFile = findPhotoFile(photoInfos)
                var photoShown = false
                if (photoFile != null) {
                    // If building the file uri fails, photoShown stays false and the map view is
                    // shown instead.
                    try {
                        val uri = PlainTileDownloadTask.fileUri(this, photoFile)
                        showPhotoFragment(uri)
                        photoShown = true
                    } catch (e: Exception) {
                        LogUtil.logException(e)
                    }
                }

                if (!photoShown) {
                    openMapView()
                }
            }

            // Without an altitude, the flipper shows child 1 with the retry button.
            // applyAltitudeResult switches it back to child 0 once a height arrives.
            if (wp.hasAltitude) {
                tvAlt.text = UnitFormatter.formatElevation(
                    wp.altitude.toDouble(),
                    null
                ).format(this@WaypointDetailsActivity)
            } else {
                viewFlipper.displayedChild = 1
                val btnRetry = findViewById<View>(R.id.bt_retry) as Button
                btnRetry.setOnClickListener { onAltitudeRetryClick(this, wp, it) }
            }

            val mapprvf = supportFragmentManager.findFragmentById(R.id.frag_map_prev) as TileMapPreviewFragment


            // Requests a tile configuration centred on the waypoint at zoom level 12.
            val tileProv = mapprvf.createTileConfig(this, wp.latitude, wp.longitude, 12)

            // With no tile configuration, the preview is neither initialised nor given this
            // listener, but showWayPoint is still called below.
            if (tileProv != null) {
                tileProv.setShowCenter(true)
                tileProv.setShowScale(true)

                mapprvf.initMap(this, tileProv)
                mapprvf.setListener(this)
            }

            mapprvf.showWayPoint(wp)

            val swFav = findViewById<View>(R.id.sw_fav) as SwitchCompat
            swFav.isChecked = wp.visited
            swFav.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                // the reloaded waypoint, so an edit made since the start is not written back
                onFavoriteToggled(wayPoint ?: wp, this@WaypointDetailsActivity, buttonView, isChecked)
            }
            findViewById<View>(R.id.bt_hint_fav).setOnClickListener { v ->
                showFavoriteHint(swFav, v)
            }

            val swPinned = findViewById<View>(R.id.sw_pinned) as SwitchCompat
            swPinned.isChecked = wp.readOnly
            // Captures the waypoint loaded here rather than the field, so later reloads through
            // onItemsChanged are not used for the pinned flag.
            swPinned.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onPinnedToggled(this@WaypointDetailsActivity, wp, buttonView, isChecked)
            }
            findViewById<View>(R.id.bt_hint_pinned).setOnClickListener { v ->
                showPinnedHint(swPinned, v)
            }
        }
    }

    /**
     * The flag is changed in memory first and then written on the IO dispatcher. WayPointFavorites
     * is notified back on the main dispatcher only after that write returns.
     */
    private fun onFavoriteToggled(wp: WayPoint, activity: WaypointDetailsActivity, buttonView: CompoundButton, isChecked: Boolean) {
        wp.visited = isChecked

        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                activity.wpMan.updateWayPoint(wp)
            }
            WayPointFavorites.onFavoriteChanged(wp)
        }
    }

    private fun showFavoriteHint(swFav: SwitchCompat, view: View) {
        // This will be called when the hint button in the view hierarchy is clicked
        Snackbar.make(swFav, R.string.hint_favorite, Snackbar.LENGTH_LONG).show()
    }

    /**
     * At 10 or more pinned waypoints only the info dialog is shown and nothing is written.
     * Otherwise clearPinned runs before this waypoint's flag is set, and only this waypoint is
     * persisted afterwards on the IO dispatcher.
     */
    private fun onPinnedToggled(activity: WaypointDetailsActivity, wp: WayPoint, buttonView: CompoundButton, isChecked: Boolean) {
        if (activity.wpMan.countPinned() >= 10) {
            val infoDialog = InfoDialogFragment()
            val bundle = Bundle()
            bundle.putString("subtitle", activity.getString(R.string.max_pinned_reached, 10))
            infoDialog.arguments = bundle

            DialogHelper.showDialogFragment(activity.supportFragmentManager, infoDialog)
        } else {
            activity.wpMan.clearPinned()
            wp.readOnly = isChecked
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    activity.wpMan.updatePinned(wp)
                }
            }
        }
    }


    private fun showPinnedHint(swPinned: SwitchCompat, view: View) {
        // This will be called when the hint button in the view hierarchy is clicked
        Snackbar.make(swPinned, R.string.hint_pinned, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The waypoint id comes from the intent. "desc_focused" is set only when the description view
     * was tapped, and a tap on the name leaves it absent.
     */
    private fun openDescriptionEditor(activity: WaypointDetailsActivity, wpId: Long, view: View) {
        val fragment = DescriptionEditorFragment()
        val args = Bundle()
        args.putLong("wpId", wpId)
        if (view == activity.tvDesc) {
            args.putBoolean("desc_focused", true)
        }
        fragment.arguments = args

        DialogHelper.showDialogFragment(activity, fragment)
    }

    /**
     * Passes the waypoint's geoPoint under "gpoint" to the point dialog.
     */
    private fun openGpsPoint(activity: WaypointDetailsActivity, wp: WayPoint, view: View) {
        val fragment = MapPointFragment()
        val args = Bundle()
        args.putParcelable("gpoint", wp.geoPoint)
        fragment.arguments = args
        DialogHelper.showDialogFragment(activity, fragment)
    }

    private fun onAltitudeRetryClick(activity: WaypointDetailsActivity, wp: WayPoint, view: View) {
        activity.fetchAltitude(wp)
    }

    private fun loadWayPoint(wpId: Long): WayPoint? {
        return if (wpId != -1L) {
            wpMan.getWayPoint(wpId)
        } else null
    }

    /**
     * A null waypoint is ignored, which can happen when a reload in onItemsChanged finds nothing.
     * The icon is chosen by wp.index, and a missing icon clears the image. A null or blank note,
     * for example "   ", shows the no_description text instead.
     */
    private fun bindWayPoint(wp: WayPoint?) {
        if (wp != null) {
            val icon = mapIcons.getIcon(wp.index)
            if (icon != null) {
                ivBg.setImageResource(icon.iconResId)
            } else {
                ivBg.setImageBitmap(null)
            }

            collapsingToolbarLayout.title = wp.name
            tvName.text = wp.name

            val desc = wp.note
            tvDesc.text = if (desc != null && !desc.isBlank()) wp.note else getString(
                CommonR.string.no_description
            )
        }
    }

    /**
     * On success the JSON goes to applyAltitudeResult. Any error is shown as a short toast with
     * the returned message.
     */
    private fun fetchAltitude(wp: WayPoint) {
        RouteApiClient.requestElevation(
            this, wp, { obj -> applyAltitudeResult(wp, this@WaypointDetailsActivity, obj) },
            object : ErrorCallback {
                override fun onError(errorCode: ErrorCallback.ErrorCode, errMsg: String?) {
                    Toast.makeText(this@WaypointDetailsActivity, errMsg, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Expects a shape like {"result":[{"height":523.4}]}, and reads only the first array element.
     * If "height" is missing, nothing changes. JSON errors, such as a missing "result" array, are
     * logged and swallowed. A height of 523.4 is stored as float 523.4 in memory and written as
     * "alt"=523.4 and "hasAlt"=1.
     */
    private fun applyAltitudeResult(wp: WayPoint, activity: WaypointDetailsActivity, obj: JSONObject) {
        try {
            val resultArray = obj.getJSONArray("result")
            val result0 = resultArray.getJSONObject(0)
            if (result0 != null && result0.has("height")) {
                val alt = result0.getDouble("height")
                wp.setAltitude(alt.toFloat())

                val cv = ContentValues()
                cv.put("alt", alt)
                cv.put("hasAlt", 1)

                activity.wpMan.updateWayPointValues(wp.id, cv)

                activity.tvAlt.text =
                    UnitFormatter.formatElevation(
                        wp.altitude.toDouble(),
                        null
                    ).format(activity)

                // If the retry page was showing, switching back to child 0 reveals the new
                // altitude. Otherwise the altitude was already visible, as with a lookup from the
                // menu, so a toast confirms the update.
                if (activity.viewFlipper.displayedChild != 0) {
                    activity.viewFlipper.displayedChild = 0
                } else {
                    Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show()
                }

                activity.altitudeSet = true
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Builds a static menu once. Enabled states are adjusted later in onPrepareOptionsMenu, and
     * both share entries sit in a single submenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MNU_SHOW_ON_MAP, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The appended ellipsis marks that the entry opens a further picker.
        menu.add(0, MNU_PICK_PHOTO, 0, getString(PhotoR.string.photo) + "\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MNU_DELETE_PHOTO, 0, R.string.delete_photo)
        menu.add(0, MNU_PHOTO_OPTIONS, 0, R.string.photo_options)
        menu.add(0, MNU_CLEAN_PHOTOS, 0, R.string.clean_photos)
        menu.add(0, MNU_SEARCH_ALT, 0, R.string.lookup_altitude)

        val shareSub = menu.addSubMenu(R.string.share)
        shareSub.add(0, MNU_SHARE, 0, CommonR.string.waypoint)
        shareSub.add(0, MNU_SHARE_PHOTO, 0, R.string.share_photo)

        menu.add(0, MNU_NAV_FROM_HERE, 0, R.string.navigate_from_here)
        menu.add(0, MNU_NAV_HERE, 0, R.string.navigate_here)

        menu.add(0, MNU_DELETE, 0, CommonR.string.delete).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        return true
    }

    /**
     * Photo delete, share and options are enabled only while a photo fragment is present.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val photoFragment = supportFragmentManager.findFragmentByTag(FRAG_PHOTO)
        val photoFragExists = photoFragment != null

        val mnuDel = menu.findItem(MNU_DELETE_PHOTO)
        mnuDel?.isEnabled = photoFragExists

        val mnuShare = menu.findItem(MNU_SHARE_PHOTO)
        mnuShare?.isEnabled = photoFragExists
        menu.findItem(MNU_PHOTO_OPTIONS)?.isEnabled = photoFragExists

        val mnuAlt = menu.findItem(MNU_SEARCH_ALT)
        // Altitude lookup stays disabled once a lookup has succeeded in this instance.
        mnuAlt?.isEnabled = !altitudeSet

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate so the manager stops calling into a destroyed
        // activity.
        wpMan.removeListener(this)
    }

    /**
     * Every handled id returns true. Unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            MNU_SHOW_ON_MAP -> {
                openWayPointsList()
                return true
            }

            // The confirm dialog carries MNU_DELETE_PHOTO as its action. The actual deletion
            // happens only in onDialogResult after the user confirms.
            MNU_DELETE_PHOTO -> {
                val infoDialog = ConfirmDialogFragment()
                val bundle = Bundle()
                bundle.putString("title", getString(R.string.delete_photo))
                bundle.putString("msg", getString(R.string.confirm_delete))
                bundle.putString("bt.pos.txt", getString(CommonR.string.delete))
                bundle.putInt("action", MNU_DELETE_PHOTO)
                infoDialog.arguments = bundle

                DialogHelper.showDialogFragment(supportFragmentManager, infoDialog)

                return true
            }

            MNU_PICK_PHOTO -> {
                pickPhoto()
                return true
            }

            MNU_SHARE -> {
                // Opens the export dialog with item type 0 and a one-element id array for this
                // waypoint.
                wayPoint?.let { singleWp ->
                    val dialog = ExportDialog()
                    val args = Bundle()
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", longArrayOf(singleWp.id))
                    dialog.arguments = args

                    DialogHelper.showDialogFragment(this, dialog)
                }
                return true
            }

            MNU_SHARE_PHOTO -> {
                // Shares the photo only when a photo fragment exists and reports a uri. Otherwise
                // the item does nothing.
                val photoFrag = supportFragmentManager.findFragmentByTag(FRAG_PHOTO) as PhotoFragment?
                if (photoFrag != null) {
                    photoFrag.getPhotoUri()?.let { photoUri ->
                        PhotoIntents.sharePhoto(this, photoUri)
                    }
                }
                return true
            }

            MNU_SEARCH_ALT -> {
                wayPoint?.let { fetchAltitude(it) }
                return true
            }

            MNU_PHOTO_OPTIONS -> {
                // Lists PhotoIntents.optionLabels. The chosen index comes back in onItemSelected
                // and is mapped through PhotoIntents.optionAt, so both must use the same ordering.
                val infoDialog = ListSelectFragment()

                val bundle = Bundle()
                bundle.putStringArray("slct.arr", PhotoIntents.optionLabels())
                infoDialog.arguments = bundle

                DialogHelper.showDialogFragment(this, infoDialog)

                return true
            }

            MNU_CLEAN_PHOTOS -> {
                // Clears the photo cache directory on the IO dispatcher, then shows the toast on
                // the main dispatcher after clearing returns.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        StatFsHelper.clearDirectory(
                            PhotoIntents.getPhotoCacheDir(this@WaypointDetailsActivity)
                        )
                    }
                    Toast.makeText(this@WaypointDetailsActivity, R.string.done, Toast.LENGTH_SHORT).show()
                }

                return true
            }

            MNU_NAV_FROM_HERE -> {
                wayPoint?.let { navigateFromHere(it, this) }
                return true
            }

            MNU_NAV_HERE -> {
                wayPoint?.navigateTo(this)
                return true
            }

            MNU_DELETE -> {
                val infoDialog = ConfirmDialogFragment()
                val bundle = Bundle()
                bundle.putString("title", getString(CommonR.string.delete))
                bundle.putString("msg", getString(R.string.confirm_delete))
                bundle.putString("bt.pos.txt", getString(CommonR.string.delete))
                bundle.putInt("action", MNU_DELETE)
                infoDialog.arguments = bundle

                DialogHelper.showDialogFragment(this, infoDialog)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the map activity with a VIEW intent, asking it to show the waypoints listed in
     * "wps_ids", here only this one.
     */
    private fun openWayPointsList() {
        wayPoint?.let { wp ->
            val intent = Intent(this, IntentTargetResolver.get(this).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", longArrayOf(wp.id))
            startActivity(intent)
        }
    }

    /**
     * 125 is the same request code passed to startPhotoPicker. Only the first grant result is
     * checked, and on a grant the picker is started again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 125) {
                pickPhoto()
            }
        }
    }

    private fun pickPhoto() {
        PhotoIntents.startPhotoPicker(this, 125, activityResultLauncher)
    }

    /**
     * Replaces the current content fragment with a progress overlay over a translucent scrim.
     * removeProgressFragment takes it away later, and the container stays empty until another
     * fragment is added.
     */
    private fun showProgress() {
        val progress = ProgressDialogFragment()
        val args = Bundle()
        args.putInt("bg_scrim", Color.parseColor("#99000000"))
        progress.arguments = args

        val fm = supportFragmentManager
        val ft = fm.beginTransaction().setCustomAnimations(
            CommonR.anim.fade_in,
            CommonR.anim.fade_out
        )

        val existingFrag = findContentFragment(fm)
        if (existingFrag != null) {
            ft.remove(existingFrag)
        }

        ft.add(R.id.fragment_container, progress, FRAG_PROGRESS).commit()
    }

    /**
     * Builds an animated map starting at the waypoint, zooming from 16.01 to 16.45, with a
     * favorite button whose drawable depends on the dark_theme flag. The map replaces whatever
     * content fragment is present.
     */
    private fun openMapView() {
        val mapFrag = AnimatedMapViewFragment()
        val args = Bundle()
        args.putDouble("zoomStart", 16.01)
        args.putDouble("zoomEnd", 16.45)
        args.putBoolean("fav_bt_show", true)
        args.putInt(
            "fav_bt_res_id",
            if (resources.getBoolean(R.bool.dark_theme)) R.drawable.fav_bt_dark else R.drawable.fav_bt_light
        )

        val wp = wayPoint
        if (wp != null) {
            // startWp is added only for a loaded waypoint. Otherwise the map fragment gets no
            // start point.
            args.putParcelable("startWp", wp)
        }

        mapFrag.arguments = args
        mapFrag.setFavButtonClickListener { v: View ->
            onMapClicked(this@WaypointDetailsActivity, v)
        }

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        val existingFrag = findContentFragment(fm)
        if (existingFrag != null) {
            ft.remove(existingFrag)
        }

        ft.add(R.id.fragment_container, mapFrag, FRAG_MAP).commit()
    }

    private fun onMapClicked(activity: WaypointDetailsActivity, view: View) {
        activity.openWayPointsList()
    }

    /**
     * An existing photo fragment is reused by updating its uri, with no transaction. Otherwise a
     * new one is added with a fade, replacing the current content fragment. Callers here ignore
     * the returned fragment.
     */
    private fun showPhotoFragment(photoUri: Uri): PhotoFragment {
        val fm = supportFragmentManager
        val existingFrag = fm.findFragmentByTag(FRAG_PHOTO)
        if (existingFrag != null && existingFrag is PhotoFragment) {
            existingFrag.setPhotoUri(photoUri)
            return existingFrag
        }

        val fragment = PhotoFragment()
        val args = Bundle()
        args.putString("photo_uri", photoUri.toString())
        fragment.arguments = args

        val ft = fm.beginTransaction()
        ft.setCustomAnimations(
            CommonR.anim.fade_in,
            CommonR.anim.fade_out
        )

        val frag = findContentFragment(fm)
        if (frag != null) {
            ft.remove(frag)
        }

        ft.add(R.id.fragment_container, fragment, FRAG_PHOTO).commit()

        return fragment
    }

    /**
     * A confirmed single tap on the map preview opens the same map view as the menu entry.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        openWayPointsList()
        return true
    }

    /**
     * The thumbnail path is passed only when the file exists on disk. The title falls back to the
     * generic photo string when no waypoint is loaded.
     */
    override fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        if (useViewPhotoActivity) {
            val intent = Intent(this, ViewPhotoActivity::class.java)
            thumbnailFile?.let { thumb ->
                if (thumb.exists()) {
                    intent.putExtra("thumb_fpath", thumb.absolutePath)
                }
            }

            val title = wayPoint?.name ?: getString(PhotoR.string.photo)
            intent.putExtra("title", title)
            intent.putExtra("photo_uri", contentUri?.toString())
            startActivity(intent)
        } else {
            contentUri?.let { PlainTileDownloadTask.openImage(this, it) }
        }
    }

    /**
     * Reacts only to a one-id waypoint change that matches the displayed waypoint, so batch
     * updates are ignored. The reload may return null, which clears the field, and bindWayPoint
     * then leaves the views as they were.
     */
    override fun onItemsChanged(type: CacheActionListener.CacheActionType, ids: LongArray) {
        if (type == CacheActionListener.CacheActionType.WAYPOINT && ids.size == 1) {
            wayPoint?.let { wp ->
                if (ids.first() == wp.id) {
                    val updatedWp = wpMan.getWayPoint(ids.first())
                    wayPoint = updatedWp
                    bindWayPoint(updatedWp)
                }
            }
        }
    }

    override fun onPickPhotoRequested() {
        pickPhoto()
    }

    /**
     * Deletions are not handled here; leaving the screen after a delete is done in onDialogResult.
     */
    override fun onItemsDeleted(type: CacheActionListener.CacheActionType, ids: LongArray) {}

    /**
     * Shows the progress overlay first. The callback removes it before anything else, so on
     * failure the container is left empty.
     */
    private fun handleActivityResult(data: Intent?) {
        showProgress()

        LogUtil.debug("WayPointDetailsActivity: onActivityResult data: $data")
        PhotoIntents.handlePickResult(
            this@WaypointDetailsActivity, data,
            object : PhotoIntents.ResultCallback {
                override fun onFinish(result: Pair<Uri, File>?, errorMsg: String?) {
                    LogUtil.debug("WayPointDetailsActivity: onFinish result: $result")

                    removeProgressFragment()

                    // A null result produces a toast with the error message, or a fixed text when
                    // there is none.
                    if (result == null) {
                        Toast.makeText(
                            this@WaypointDetailsActivity,
                            errorMsg ?: "The photo uri is null !", Toast.LENGTH_SHORT
                        ).show()
                        return
                    }

                    // Only a result with no error message is shown and saved. The photo file is
                    // recorded for the waypoint after the fragment is shown.
                    if (errorMsg == null) {
                        showPhotoFragment(result.first)

                        wayPoint?.let { wp ->
                            wpMan.updatePhoto(wp.id, result.second)
                        }
                    } else {
                        Toast.makeText(this@WaypointDetailsActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            true
        )
    }

    /**
     * Removes the progress overlay by tag. If none is present, nothing happens.
     */
    private fun removeProgressFragment() {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(FRAG_PROGRESS)
        if (frag != null) {
            fm.beginTransaction()
                .remove(frag)
                .commit()
        }
    }

    /**
     * Action codes are the menu ids stored in the confirm dialog bundles. Other codes are ignored.
     */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            MNU_DELETE_PHOTO -> deletePhoto()

            MNU_DELETE -> {
                val wp = wayPoint ?: return

                StopDurationFormatter.ellipsize(wp.name, 16)
                // The deletion is launched on the IO dispatcher, but the refresh flag is set and
                // the activity finishes right away, without waiting for the delete to complete.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        wpMan.deleteWayPoint(wp.id)
                    }
                }
                WaypointListContent.setRefreshNeeded(true)
                finish()
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {}

    override fun onActionCancelled(actionCode: Int) {}
    override fun onActionDismissed(actionCode: Int) {}

    /**
     * Applies the option at the selected index to the current photo fragment. If no photo fragment
     * is showing, nothing is applied.
     */
    override fun onItemSelected(actionCode: Int, selected: Int, returnData: Intent?) {
        val photoFrag = supportFragmentManager.findFragmentByTag(FRAG_PHOTO) as PhotoFragment?
        photoFrag?.applyOption(PhotoIntents.optionAt(selected))
    }

    /**
     * Deletes the waypoint's photo through the manager and then replaces the photo fragment with
     * the map view.
     */
    private fun deletePhoto() {
        wayPoint?.let { singleWp ->
            wpMan.deletePhoto(singleWp.id)
            openMapView()
        }
    }

    /**
     * Only the first photo entry is checked. It counts only if the file exists and is non-empty,
     * so a zero-length file returns null and onCreate shows the map instead.
     */
    private fun findPhotoFile(wpPhotoInfos: List<WayPointManager.PhotoInfo>): File? {
        if (wpPhotoInfos.isNotEmpty()) {
            val pi = wpPhotoInfos.first()
            val pf = File(pi.path)
            if (pf.exists() && pf.length() > 0) {
                return pf
            }
        }
        return null
    }

    /**
     * Checks the tags in a fixed order (map, photo, progress) and returns the first fragment
     * found, or null when the container is empty.
     */
    private fun findContentFragment(fm: FragmentManager): Fragment? {
        var fragment = fm.findFragmentByTag(FRAG_MAP)
        if (fragment != null) {
            return fragment
        }

        fragment = fm.findFragmentByTag(FRAG_PHOTO)
        if (fragment != null) {
            return fragment
        }

        fragment = fm.findFragmentByTag(FRAG_PROGRESS)
        return fragment
    }
}
