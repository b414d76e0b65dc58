/*
 * Drives the map screen's search UI under Robolectric, with a TileMapActivity built against local
 * tile and geocoder servers. Searches start from the toolbar SearchView, from the map sheet's
 * search-nearby button or from SearchActionDialog. The tests read the AlertDialogs that list
 * categories and results. They then check the PoiOverlay marker, the map centre, the bottom sheet,
 * Back navigation and the waypoint limit for the free version. Search work runs off the main
 * thread, so await polls and idles the main looper until a dialog or cursor appears. After each
 * test both servers are stopped and the singleton managers cleared.
 */
package search

import android.content.Context
import android.location.Location
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.feature.info.SearchResultFragment
import app.routes.SearchManager
import data.WayPointManager
import catalog.SearchCatalog
import com.miberen.mapapp.CategorizedSearchResults
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.SearchResultAdapter
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.PoiOverlay
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.stubs.GeocoderStub
import com.miberen.mapapp.stubs.TileServerStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SearchUiTest {
    /**
     * Both servers start with each new test instance and are stopped in stop().
     */
    private val tiles = TileServerStub().start()
    private val geocoder = GeocoderStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStub() {
        // Routes the tile layer and both geocoders to the local servers before any test builds the
        // activity; commit() writes them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", tiles.baseUrl)
            .putString("server.photon.komoot.io", geocoder.baseUrl)
            .putString("server.nominatim.openstreetmap.org", geocoder.baseUrl).commit()
        HostSettings.init(app)
    }

    @After
    fun stop() {
        tiles.stop()
        geocoder.stop()
        // These singletons keep layers, the catalog, waypoints and search state across activities,
        // so each one is cleared to give the next test a fresh set.
        LayerManager.clearInstance()
        SearchCatalog.clearInstance()
        WayPointManager.clearInstance()
        SearchManager.clearInstance()
    }

    /**
     * setup() takes the activity through its lifecycle to resumed and visible, so its toolbar menu
     * and map view exist when the test reads them.
     */
    private fun mapScreen() = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()

    /**
     * Gives the active network the INTERNET capability, so the online providers are used as well
     * as the offline ones.
     */
    private fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** What [get] gives once it is not null, idling the main looper while background work runs. */
    private fun <T> await(get: () -> T?): T {
        // Sets a 15 s cap. If get() still answers null at the deadline, the !! below throws and
        // fails the test.
        val until = System.currentTimeMillis() + 15_000
        var found = get()
        while (found == null && System.currentTimeMillis() < until) {
            // The sleep lets background threads make progress, and idle() then runs the callbacks
            // they have posted to the main looper.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            found = get()
        }
        return found!!
    }

    /** The list of the next dialog shown after [shown]. */
    private fun nextDialogList(shown: Dialog?) =
        shadowOf(await { ShadowAlertDialog.getLatestAlertDialog().takeIf { it != shown } }).view as ExpandableListView

    @Test
    fun searchNearbyOffersTheCategoriesOfTheCatalog() {
        val act = mapScreen()
        SearchActionDialog.showGroupDialog(act, 2317, Location("gps"))
        // Runs the work queued on the main looper, so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ExpandableListView
        val groups = list.expandableListAdapter
        assertEquals(4, groups.groupCount)
        assertEquals("Food and drink", groups.getGroup(0))
        assertEquals("Restaurant", groups.getChild(0, 0))
    }

    @Test
    fun theToolbarSearchListsTheResultsAndMarksThePickedOneOnTheMap() {
        // offline: only the providers on the device answer
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A capability set without INTERNET, so the search sees no connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val act = mapScreen()
        val search = act.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView
        // With submit set to true the search starts; its results arrive in a new dialog, so
        // nextDialogList waits for that dialog.
        search.setQuery("46.95, 7.44", true)
        val list = nextDialogList(null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Coordinate", list.expandableListAdapter.getGroup(0).let { (it as CategorizedSearchResults).getDisplayName(act) })
        // the first child of the first category
        val picked = list.expandableListAdapter.getChild(0, 0) as SearchResult
        // Flat position 1 is the first row after the header of group 0, which is the result read
        // above with getChild(0, 0).
        list.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // the result's marker is on the map, and the map centred on it
        assertTrue(act.mapView.mapOverlays.any { it is PoiOverlay })
        val centre = act.mapView.getMapCenter(AGeoPoint())
        assertEquals(46.95, centre.latitude, 1e-6)
        assertEquals(7.44, centre.longitude, 1e-6)
        assertFalse(dialog.isShowing)
        // and shown in the bottom sheet
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!
        assertEquals(picked.title, sheet.requireView().findViewById<TextView>(ResourceIds.tvName).text.toString())
        // in the POI mode: Back closes the sheet, then the mode with the marker
        assertTrue(act.tapController.isPoiActive)
        // The first Back closes the sheet. Idling lets the fragment removal finish before the
        // second Back leaves the POI mode and removes the marker.
        act.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        act.onBackPressed()
        assertNull(act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
        assertFalse(act.tapController.isPoiActive)
        assertFalse(act.mapView.mapOverlays.any { it is PoiOverlay })
    }

    @Test
    fun showOnMapKeepsTheResultMarkedOnTheMap() {
        val act = mapScreen()
        val result = SearchResult("City", "Bern", 46.948, 7.4474)
        (act.getOverlayManager()!!.getOverlay(OverlayManager.OVERLAY_POI) as PoiOverlay).setResult(result)
        act.tapController.showSearchResultSheet(result)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!
        // Clicking "Show on map" must keep the marker that is already on the map.
        sheet.requireView().findViewById<View>(ResourceIds.btShowOnMap).performClick()
        assertTrue(act.mapView.mapOverlays.any { it is PoiOverlay })
    }

    @Test
    fun theOnlineSearchSuggestsAndFindsThePlacesOfTheStandInByName() {
        goOnline()
        val act = mapScreen()
        val search = act.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView
        // With submit set to false the text is only typed, which fires a suggestions query instead
        // of a search.
        search.setQuery("Zytg", false)
        // Suggestions load asynchronously, so the check is retried until the adapter's cursor has
        // a first row.
        val suggestion = await { search.suggestionsAdapter.cursor.takeIf { it.moveToFirst() } }
        assertEquals("Zytglogge", suggestion.getString(suggestion.getColumnIndexOrThrow("term")))
        assertEquals(11, suggestion.getInt(suggestion.getColumnIndexOrThrow("sugType")))

        search.setQuery("Zytglogge", true)
        val results = nextDialogList(null).expandableListAdapter as SearchResultAdapter
        // the online search around the map: its rows show the place's name, not its label "1a"
        val nearby = (0 until results.groupCount).single { results.getGroup(it).getDisplayName(act) == "Nearby" }
        // Inflates one row straight from the adapter, so its label view can be read without a
        // visible list.
        val row = results.getChildView(nearby, 0, true, null, FrameLayout(act))
        assertEquals("Zytglogge", row.findViewById<TextView>(ResourceIds.tvLabel).text.toString())
    }

    @Test
    fun searchNearbyFindsThePlacesOfTheCategoryAroundTheTappedPoint() {
        goOnline()
        // The preference is written before mapScreen() builds the activity, so the map sees it
        // from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val act = mapScreen()
        val map = act.mapView
        map.setMapCenter(46.948, 7.4474)
        // The geographic point under the screen centre, where the touch lands; the distance check
        // at the end uses it.
        val point = map.pixelToGeo(map.width / 2f, map.height / 2f, AGeoPoint())
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the centre. idleFor then moves the looper clock on by
        // one second, so delayed work posted by the touch runs before the sheet is looked up.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!.requireView().findViewById<View>(R.id.bt_search_nearby).performClick()

        val picker = nextDialogList(null)
        // Transport: Station
        picker.performItemClick(View(act), picker.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0)
        // Passing the picker dialog makes await skip it and wait for the results dialog that
        // follows.
        val results = nextDialogList(ShadowAlertDialog.getLatestAlertDialog()).expandableListAdapter as SearchResultAdapter
        val nearby = results.getGroup(0)
        assertEquals("Nearby", nearby.getDisplayName(act))
        // the stand-in's stations, nearest to the point first
        assertEquals(listOf("Bern Bahnhof", "Zürich Hauptbahnhof"), nearby.results.map { it.title })
        val here = Location("").apply { latitude = point.latitude; longitude = point.longitude }
        // The first result's distance must match the point under the tap within 1 m.
        assertEquals(nearby.results[0].location.distanceTo(here), nearby.results[0].distance, 1f)
    }

    @Test
    fun theSheetSavesTheResultAsWaypointOnlyBelowTheFreeLimit() {
        val act = mapScreen()
        val store = WayPointManager.getInstance(act)
        // With nine waypoints stored, the first save makes ten and the second save is the one
        // refused.
        repeat(9) { store.insertWayPoint(WayPoint("wp$it", 46.0, 7.0, 0L), true) }
        // The sheet is built by hand with the result under the "searchResult" argument. commitNow
        // adds it synchronously, so its view exists on the next line.
        val sheet = SearchResultFragment().apply {
            arguments = Bundle().apply { putParcelable("searchResult", SearchResult("City", "Bern", 46.948, 7.4474)) }
        }
        act.supportFragmentManager.beginTransaction()
            .add(R.id.bottom_sheet_container, sheet, "bottom_sheet_frag").commitNow()
        val save = sheet.requireView().findViewById<View>(ResourceIds.btSave)

        save.performClick()
        assertEquals(10, store.countWayPoints())
        // No dialog appears while the store is still at or below ten.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        save.performClick()
        assertEquals(10, store.countWayPoints())
        // The second click leaves the count at 10 and shows the free-version limit message
        // instead.
        assertEquals(app.getString(com.miberen.mapapp.StringIds.freeVersionLimitReached),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun freeVersionSavesNoResultPastTheWaypointLimit() {
        val act = mapScreen()
        val store = WayPointManager.getInstance(act)
        // Ten waypoints means the store is already at the limit that the previous test reaches.
        repeat(10) { store.insertWayPoint(WayPoint("wp$it", 46.0, 7.0, 0L), true) }
        val coords = CoordFormatter.fromDefaultPrefs(act)
        // Builds an adapter holding one category with one result, passing the given unlimited
        // flag. It then inflates that row, clicks its favorite button and returns the button.
        fun favorite(unlimited: Boolean): View {
            val cat = CategorizedSearchResults("Place Name").apply { results.add(SearchResult("City", "Bern", 46.948, 7.4474)) }
            val row = SearchResultAdapter(act, act.layoutInflater, arrayListOf(cat), coords, unlimited)
                .getChildView(0, 0, true, null, FrameLayout(act))
            return row.findViewById<View>(ResourceIds.btFavorite).apply { performClick() }
        }

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // With unlimited set to false, the save is refused and the limit message appears.
        favorite(false)
        assertEquals(10, store.countWayPoints())
        assertEquals(app.getString(com.miberen.mapapp.StringIds.freeVersionLimitReached),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // With unlimited set to true, the same click saves an eleventh waypoint and disables its
        // button.
        val saved = favorite(true)
        assertEquals(11, store.countWayPoints())
        assertFalse(saved.isEnabled)
    }
}
