/*
 * Robolectric tests of route calculation, drawing, storage and navigation and of the route
 * screens, run against local routing and tile servers whose URLs @Before commits to preferences
 * before HostSettings.init. Most tests use points a and b: startRouteCalc binds TrackingService,
 * builds the map activity and asks its tap controller for a route, after which the RouteViewModel,
 * the RouteSheetFragment and RouteRepository are checked. Other tests save a route into
 * RouteRepository first and open the details, instructions, list or planner screens on it. waitFor
 * drives the main looper with a 15 s limit. After each test both servers are stopped and the
 * shared instances of the repositories, managers and RouteStyle are cleared.
 */
package app.route

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.ActionMenuView
import androidx.core.view.children
import app.dialog.RouteListFragment
import com.miberen.mapapp.AnimatedMapViewFragment
import com.miberen.mapapp.P2PRoutePointListActivity
import overlays.PolylineOverlay
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.coords.GeoCalculator
import app.coords.UnitFormatter
import app.route.ui.RoutePlannerFragment
import app.route.ui.RouteSheetFragment
import app.route.ui.RouteViewModel
import app.routes.ElevationRepository
import app.routes.RouteRepository
import app.model.RouteInfo
import app.routing.RouteProviderManager
import com.miberen.mapapp.ElevationProfileDialogFragment
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.RoutePlannerActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteInstructionsFragment
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.RouteStyle
import com.miberen.mapapp.RoutingHelper
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.model.RouteInstruction.TurnType
import com.miberen.mapapp.stubs.RoutingServerStub
import com.miberen.mapapp.stubs.TileServerStub
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import data.WayPointManager
import androidx.lifecycle.ViewModelProvider
import geo.Route
import geom.PixelPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import routing.RouteType
import kotlin.math.cos

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class RoutingTest {
    /**
     * Both servers start with each test instance; failedRequestShowsTheError stops routing early
     * to get a failed request.
     */
    private val routing = RoutingServerStub().start()
    private val tiles = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    // A (Bern) to B: 0.01° north and 0.0226° east, so the street-grid route is about 2.8 km.
    private val a = AGeoPoint(46.948, 7.4474).apply { putData("name", "Home") }
    /**
     * The name data Home and Station make up the stored name "Home – Station" when a calculated
     * route is started.
     */
    private val b = AGeoPoint(46.958, 7.47).apply { putData("name", "Station") }

    @Before
    fun pointAtStandIns() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.routing.mapapp.invalid", routing.baseUrl)
            .putString("server.wmts.geo.admin.ch", tiles.baseUrl).commit()
        // init runs after commit(), so it reads the two server URLs just written.
        HostSettings.init(app)
    }

    @After
    fun stop() {
        routing.stop()
        tiles.stop()
        // Every shared instance these tests use is cleared, so routes, waypoints, providers or
        // styles from one test are not seen by the next.
        RouteRepository.clearInstance()
        ElevationRepository.clearInstance()
        RouteProviderManager.clearInstance()
        RouteStyle.clearInstance()
        LayerManager.clearInstance()
        WayPointManager.clearInstance()
    }

    /**
     * A timeout throws IllegalStateException naming what was awaited; the looper is idled before
     * each sleep so posted results arrive before the next check.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The tracking service that the map screen binds, with location allowed (and on). */
    private fun bindTracking(): TrackingService.TrackingBinder {
        // Location permission is granted before the service is created; the binder from onBind is
        // registered under the service's component name, so the activity's bindService gets this
        // same binder, which the tests then query.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        val binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
        return binder
    }

    /**
     * The map screen's route calculation from A to B (its tap controller), with the tracking
     * service bound and location allowed and on, which it needs first.
     */
    private fun startRouteCalc(): Pair<TileMapActivity, RouteSheetFragment> {
        // The binder is set up before the activity is built, because the activity binds the
        // service while it is set up.
        val binder = bindTracking()
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // a goto to B waits for a fix; the calculation ends it
        binder.addWayPoint(b.latitude, b.longitude, "B", 7L)
        assertEquals(16, binder.getStateValue())
        assertTrue(activity.tapController.startRouteCalc(a, b))
        assertEquals(0, binder.getStateValue())
        activity.supportFragmentManager.executePendingTransactions()
        // Pending transactions run at once so the sheet tagged frag_calc_route_on_map can be
        // found; the cast fails if the tag holds another fragment.
        return activity to activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteSheetFragment
    }

    /**
     * Calls the selected provider directly, with no screen, for a car route over a and b and keeps
     * the first route returned; the !! fails if no provider is selected.
     */
    private fun calculate(): Route =
        RouteProviderManager.getInstance(app).getSelectedProvider()!!.calculate(app, listOf(a, b), RouteType.CAR, 1).routes[0]

    @Test
    fun routeFromAToBIsCalculatedDrawnAndStored() {
        val (activity, sheet) = startRouteCalc()
        // With the activity as owner, ViewModelProvider returns the activity-scoped
        // RouteViewModel, whose LiveData carry the calculated route.
        val vm = ViewModelProvider(activity)[RouteViewModel::class.java]
        waitFor("the route") { vm.getHasRoute().value == true }
        val route = vm.getRouteData().value!!

        // length along the meridian and then the parallel, time at 50 km/h, a right turn between
        val m = 6371008.8 * Math.PI / 180
        val expected = 0.01 * m + 0.0226 * m * cos(Math.toRadians(46.958))
        assertEquals(expected, route.info.distance, 1.0)
        assertEquals(expected / (50 / 3.6) * 1000, route.info.time.toDouble(), 1000.0)
        assertEquals(listOf(TurnType.Depart, TurnType.TurnRight, TurnType.Finish), route.instructions!!.map { it.turnType })
        val bottom = activity.findViewById<LinearLayout>(R.id.bottom_sheet)
        // The sheet's texts must equal UnitFormatter's formatting of the route's own values, so
        // the check holds for any units or locale.
        assertEquals(UnitFormatter.formatDistanceDefault(route.info.distance, null).format(app),
            bottom.findViewById<TextView>(R.id.tv_distance).text.toString())
        assertEquals(UnitFormatter.formatDuration(route.info.time, null).format(app),
            bottom.findViewById<TextView>(R.id.tv_time).text.toString())

        // drawn: the route layer on the map has both alternatives; the selected one's north leg
        // is in the route colour
        val map = activity.mapView
        // single() fails unless exactly one RouteLayer is among the map's overlays.
        val layer = map.mapOverlays.filterIsInstance<RouteLayer>().single()
        assertEquals(2, layer.getRouteCount())
        // 46.953 is halfway between a's 46.948 and b's 46.958 on a's longitude, the middle of the
        // north leg, so this pixel lies on the route line.
        val p = map.geoToScreen(46.953, 7.4474, PixelPoint())
        // The layer alone is drawn into a fresh bitmap on each try until that pixel is exactly the
        // route colour resource.
        waitFor("the drawn route") {
            val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            layer.draw(Canvas(bitmap), map, MapLayer.DrawTarget.Screen, null)
            bitmap.getPixel(p.x.toInt(), p.y.toInt()) == ContextCompat.getColor(app, R.color.route)
        }

        // the instructions list gets the route (stored for it) by its route_id; opened again, the same
        val instrTitle = bottom.findViewById<ExpandableTitledLinearLayout>(R.id.expandable_instructions).getChildAt(0)
        // Each click is followed by idling so the fragment changes it causes are done before the
        // next click.
        repeat(3) { instrTitle.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        val instr = activity.supportFragmentManager.findFragmentByTag("frag_instr") as RouteInstructionsFragment
        assertTrue(instr.requireArguments().getLong("route_id") > 0)
        val rows = instr.requireView().findViewById<RecyclerView>(android.R.id.list)
        // Three rows, one for each of Depart, TurnRight and Finish checked above.
        assertEquals(3, rows.adapter!!.itemCount)
        // tapping an instruction marks its section on the instructions' map
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val sectionMap = instr.childFragmentManager.findFragmentById(R.id.animated_map_view_fragment) as AnimatedMapViewFragment
        // Exactly one PolylineOverlay must be on the instructions' own map after the first row is
        // tapped.
        assertEquals(1, sectionMap.mapView()!!.mapOverlays.filterIsInstance<PolylineOverlay>().size)

        // start: the route is stored once, under "start – end", the sheet goes
        bottom.findViewById<Button>(R.id.bt_start).performClick()
        waitFor("the sheet to close") { activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") == null }
        val repo = RouteRepository.getInstance(app)
        // single() fails unless the start stored exactly one route; queryRoutes gets no selection
        // and no order.
        val stored = repo.queryRoutes(null, null, null, null).single()
        assertEquals("Home – Station", stored.name)
        // The id the instructions fragment received before the start is the id the route is stored
        // under.
        assertEquals(stored.id, instr.requireArguments().getLong("route_id"))
        // 0.5 % of about 2827 m allows about 14 m of difference.
        assertEquals(expected, stored.distance, expected * 0.005) // the store measures on the ellipsoid
        assertEquals(route.points.size, repo.getRoutePoints(stored.id)!!.size)
        assertEquals(3, repo.getRouteInstructions(stored.id)!!.size)
        // The sheet is either being removed or already detached from the activity.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun navigationAlongTheRouteShowsTheNextInstructionUntilTheEnd() {
        val (activity, _) = startRouteCalc()
        val binder = activity.getTrackingBinder()!!
        waitFor("the route") { ViewModelProvider(activity)[RouteViewModel::class.java].getHasRoute().value == true }
        activity.findViewById<Button>(R.id.bt_start).performClick()
        // Starting from the sheet must bring the binder to state 64 before any fix is sent.
        waitFor("the navigation") { binder.getStateValue() == 64 }

        // GPS fixes 5 s apart: 100 m before the corner the panel shows the turn; at B the end
        val fix = { n: Int, lat: Double, lon: Double ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f; time = 1_700_000_000_000L + n * 5000L; elapsedRealtimeNanos = n * 5_000_000_000L
            })
        }
        val panel = { activity.findViewById<TextView>(R.id.tv_nav_instruction)?.text?.toString() }
        // 100/111,320 ≈ 0.000898°, so this fix is about 100 m south of b's latitude on a's
        // longitude, 100 m before the corner at 46.958, 7.4474 where the route turns east.
        fix(1, b.latitude - 100 / 111_320.0, a.longitude)
        waitFor("the turn") { panel() == "Turn right" }
        fix(2, b.latitude, b.longitude)
        // panel() gives null only when tv_nav_instruction is no longer found in the activity.
        waitFor("the end") { binder.getStateValue() == 0 && panel() == null }
    }

    @Test
    fun routeEditingWithTwoPointsCalculatesTheRouteBetweenThem() {
        val repo = RouteRepository.getInstance(app)
        // The RouteInfo is given id -1; insertRoute returns the stored id, passed to the editor in
        // routeIds.
        val id = repo.insertRoute(RouteInfo(-1, "A and B"), listOf(a, b))
        bindTracking()
        // the route list's "edit": the route in the route editor, whose bar offers the calculation
        val intent = Intent(app, TileMapActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id))
        val activity = Robolectric.buildActivity(TileMapActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The editor shows as an action mode, whose bar has AppCompat's action_mode_bar id; item
        // 10 in its ActionMenuView must be enabled for two points.
        val bar = activity.findViewById<ViewGroup>(androidx.appcompat.R.id.action_mode_bar)
        val menu = bar.children.filterIsInstance<ActionMenuView>().single().menu
        assertTrue(menu.findItem(10).isEnabled)
        // without the location permission, the calculation asks for it and starts once it is granted
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        menu.performIdentifierAction(10, 0)
        // The shadow records the last permission request; the grant is then made and reported back
        // with the same request code and permissions.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val vm = ViewModelProvider(activity)[RouteViewModel::class.java]
        waitFor("the route") { vm.getHasRoute().value == true }
        // The result appears in the same sheet fragment, tagged frag_calc_route_on_map, that the
        // map screen uses.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") is RouteSheetFragment)
    }

    @Test
    fun sectionOfARouteTurningAcrossNorthIsOutlinedOnBothSides() {
        // north-north-west, then north-north-east: the bearings 345° and 15° meet across north
        val pts = arrayListOf(AGeoPoint(46.95, 7.4474), AGeoPoint(46.951, 7.447), AGeoPoint(46.952, 7.4474))
        // A bare map view measured and laid out at 400 × 400 px, zoom 17, centred on the three
        // points' middle latitude and middle longitude.
        val map = ScreenTileMapView2(app, null).apply {
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 400)
            setZoomLevel(17)
            setMapCenter(46.951, 7.4472)
        }
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // The section overlay for points 0 to 2 is drawn with the Bitmap target into a transparent
        // bitmap, so any pixel with alpha above 0 belongs to what it drew.
        RoutingHelper(app).createSectionOverlay(pts, 0, 2).draw(Canvas(bitmap), map, MapLayer.DrawTarget.Bitmap, null)
        // the outline is 15 m to each side: 8 m east of the middle of each leg is inside it
        for (lat in listOf(46.9505, 46.9515)) {
            val p = map.geoToScreen(lat, 7.4472 + 8 / 76_000.0, PixelPoint())
            assertTrue(Color.alpha(bitmap.getPixel(p.x.toInt(), p.y.toInt())) > 0)
        }
    }

    @Test
    fun routePickedOnTheMapIsFollowed() {
        // saveRoute returns the id the binder must follow after the pick.
        val id = RouteRepository.getInstance(app).saveRoute(Route(RouteInfo(-1, "To the station"), listOf(a, b)))
        val binder = bindTracking()
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        // Menu item 1107 shows the RouteListFragment; its transaction runs at once so the fragment
        // can be found.
        shadowOf(activity).clickMenuItem(1107)
        activity.supportFragmentManager.executePendingTransactions()
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<RouteListFragment>().single()
        val rows = picker.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are bound later, so the wait is for a view holder at position 0, the only saved
        // route.
        waitFor("the routes") { rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(id, binder.getFollowedRouteId())
        // and is an infix function, which binds tighter than !=, so this tests that bit 32 of the
        // state is set.
        assertTrue(binder.getStateValue() and 32 != 0)
    }

    @Test
    fun anotherRouteTypeCalculatesTheRouteAgain() {
        val (activity, _) = startRouteCalc()
        val vm = ViewModelProvider(activity)[RouteViewModel::class.java]
        waitFor("the route") { vm.getHasRoute().value == true }
        val car = vm.getRouteData().value!!
        val types = activity.findViewById<LinearLayout>(R.id.route_types_container)
        assertEquals(listOf("Car", "Bike", "Foot"), (0 until types.childCount).map { (types.getChildAt(it) as Button).text.toString() })

        // Child 2 is Foot; !== makes the wait end only when the view model holds a new route
        // object, not the car route still marked present.
        types.getChildAt(2).performClick()
        waitFor("the foot route") { vm.getHasRoute().value == true && vm.getRouteData().value !== car }
        val foot = vm.getRouteData().value!!
        assertEquals(RouteType.FOOT, vm.getSelectedRouteType())
        // Foot time is the distance at 5/3.6 ≈ 1.39 m/s, in ms: a 2827 m route would take about
        // 2,035,000 ms.
        assertEquals(foot.info.distance / (5 / 3.6) * 1000, foot.info.time.toDouble(), 1000.0)
    }

    @Test
    fun failedRequestShowsTheError() {
        // With the routing server stopped the request gets no answer; the error view must show
        // routeCalculationFailed formatted with the provider's message and be visible.
        routing.stop()
        val (activity, _) = startRouteCalc()
        val error = activity.findViewById<TextView>(R.id.tv_error)
        waitFor("the error") { error.text.isNotEmpty() }
        assertEquals(app.getString(R.string.routeCalculationFailed, "MapApp routing: no answer"), error.text.toString())
        assertEquals(android.view.View.VISIBLE, error.visibility)
    }

    @Test
    fun instructionsOfAStoredRouteShowTimeAndDistanceOfEachLeg() {
        // The route comes from the provider through calculate() and is saved; the fragment runs
        // alone in a plain AppCompatActivity and reads the route by its route_id argument.
        val id = RouteRepository.getInstance(app).saveRoute(calculate())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val frag = RouteInstructionsFragment().apply { arguments = Bundle().apply { putLong("route_id", id) } }
        // commitNow adds the fragment synchronously, so its view exists when the looper is idled.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val first = RouteRepository.getInstance(app).getRouteInstructions(id)!![0]
        val list = frag.requireView().findViewById<RecyclerView>(android.R.id.list)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The first row is the departure northward; its time and distance must match
        // UnitFormatter's formatting of the stored instruction, whose distance is the north leg,
        // about 1112 m.
        assertEquals("Head north", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(UnitFormatter.formatElapsedTimeText(first.elapsed), row.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals(UnitFormatter.formatDistanceDefault(first.distance, null).format(app),
            row.findViewById<TextView>(R.id.tv_distance).text.toString())
        assertEquals(0.01 * 6371008.8 * Math.PI / 180, first.distance, 1.0)
    }

    /** The details of the stored route [id], loaded. */
    private fun openDetails(id: Long): P2PRouteDetailsFragmentActivity {
        val intent = Intent(app, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(id))
        val activity = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, intent).setup().get()
        // tv_points gets text once the route is loaded, so callers can read the details at once.
        waitFor("the route") { activity.findViewById<TextView>(R.id.tv_points).text.isNotEmpty() }
        return activity
    }

    @Test
    fun elevationProfileOfAStoredRouteWithoutHeightsComesFromTheElevationService() {
        // The route holds only a and b, without heights, so the profile has to come from the
        // routing server's elevation answer.
        val id = RouteRepository.getInstance(app).saveRoute(Route(RouteInfo(-1, "Profile"), listOf(a, b)))
        val details = openDetails(id)
        details.findViewById<View>(R.id.bt_get_profile).performClick()
        waitFor("the profile") { details.findViewById<TextView>(R.id.tv_altitude_min_max).text.isNotEmpty() }
        // the profile, tapped, opens larger
        details.findViewById<View>(R.id.elevprofile_view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = details.supportFragmentManager.fragments.filterIsInstance<ElevationProfileDialogFragment>().single()
        val minMax = { dlg.requireView().findViewById<TextView>(R.id.elevation_alt_minmax).text.toString() }
        waitFor("the dialog's profile") { minMax().isNotEmpty() }

        // RoutingServerStub.height gives each point's expected height; the dialog must show the
        // formatted minimum and maximum joined by " / ".
        val heights = listOf(a, b).map { RoutingServerStub.height(it.latitude, it.longitude) }
        val f = { h: Double -> UnitFormatter.formatElevation(h, null).format(app) }
        assertEquals("${f(heights.min())} / ${f(heights.max())}", minMax())
    }

    @Test
    fun anElevationAnswerWithAPointWithoutHeightGivesNoProfile() {
        // The second point has no height key, so createElevationDataSet must return null rather
        // than a partial data set.
        val answer = """{"result": [{"lat": 46.9, "lon": 7.4, "height": 540.0}, {"lat": 46.95, "lon": 7.45}]}"""
        assertNull(ElevationRepository.getInstance(app).createElevationDataSet(answer))
    }

    @Test
    fun routePointsOpenedFromTheDetailsAreSortedAndTheSortUndone() {
        // Saved in the order b, a, which the point list must first show unchanged.
        val id = RouteRepository.getInstance(app).saveRoute(Route(RouteInfo(-1, "Back home"), listOf(b, a)))
        val details = openDetails(id)
        shadowOf(details).clickMenuItem(8)
        // Menu item 8 starts the route point list; the intent it started is used to build that
        // activity.
        val points = Robolectric.buildActivity(P2PRoutePointListActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val list = points.findViewById<ListView>(android.R.id.list)
        val lats = { (0 until list.adapter.count).map { (list.adapter.getItem(it) as AGeoPoint).latitude } }
        assertEquals(listOf(b.latitude, a.latitude), lats())
        // Item 4 turns the order into a, b; item 2 gives back b, a.
        shadowOf(points).clickMenuItem(4)
        assertEquals(listOf(a.latitude, b.latitude), lats())
        shadowOf(points).clickMenuItem(2)
        assertEquals(listOf(b.latitude, a.latitude), lats())
    }

    @Test
    fun routeDetailsShowTheStoredRouteAndSaveAnEditedName() {
        // the route points A and B, the calculated path as its contour
        val route = Route(RouteInfo(-1, "Home – Station"), listOf(a, b), calculate().points)
        val repo = RouteRepository.getInstance(app)
        val id = repo.saveRoute(route)
        val activity = openDetails(id)
        val text = { viewId: Int -> activity.findViewById<TextView>(viewId).text.toString() }

        // name, length, route points / path points, and the time at the first speed (1 m/s)
        val stored = repo.getRouteInfo(id)!!
        assertEquals("Home – Station", text(R.id.tv_name))
        assertEquals(UnitFormatter.formatDistanceDefault(stored.distance, null).format(app), text(R.id.tv_dist))
        assertEquals("${route.points.size} / ${route.contour!!.size}", text(R.id.tv_points))
        // At 1 m/s the time in ms is the distance times 1000: a 2827 m length gives 2,827,000 ms,
        // about 47 minutes.
        assertEquals(UnitFormatter.formatDuration((stored.distance.toFloat() * 1000).toLong(), null).format(app), text(R.id.tv_et0))

        // tapping the name row edits name and description together; both are stored
        (activity.findViewById<TextView>(R.id.tv_name).parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // text_field_1 takes the name and text_field_2 the description; the positive button saves
        // both, checked in the repository and on screen.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.text_field_1).setText("To the station")
        dialog.findViewById<EditText>(R.id.text_field_2).setText("Along the river")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the new name") { text(R.id.tv_name) == "To the station" }
        assertEquals("Along the river", repo.getRouteInfo(id)!!.description)
        assertEquals("Along the river", text(R.id.tv_desc))

        // the confirmed "Calculate" shows the length of the route points
        shadowOf(activity).clickMenuItem(9)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pointsLength = GeoCalculator().pathLength(repo.getRoutePoints(id)!!)
        assertEquals(UnitFormatter.formatDistanceDefault(pointsLength, null).format(app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun routeListOpensThePlannerWhoseEndComesFromAWaypoint() {
        // The tracking service cannot be bound here, so the planner's start is the current
        // location, taken from the last known GPS fix set to a.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.miberen.mapapp.TrackingService"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = a.latitude; longitude = a.longitude; time = 1 })
        // Waypoint b is stored as "Station"; its id is handed to the planner below.
        val wpId = WayPointManager.getInstance(app).insertWayPoint(WayPoint("Station", b.latitude, b.longitude, 1000L), false)
        val repo = RouteRepository.getInstance(app)

        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        // Menu item 136 starts the planner, built from the list's next started intent.
        shadowOf(list).clickMenuItem(136)
        val planner = Robolectric.buildActivity(RoutePlannerActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val text = { viewId: Int -> planner.findViewById<TextView>(viewId).text.toString() }
        assertEquals(app.getString(R.string.currentLocation), text(R.id.tvStart))

        // the waypoint picked for the end (the picker's answer) becomes the end: swapping swaps them
        val frag = planner.supportFragmentManager.findFragmentById(R.id.fragment_container) as RoutePlannerFragment
        // onActivityResult is called directly with request code 126, RESULT_OK and the waypoint id
        // under wps_ids.
        frag.onActivityResult(126, Activity.RESULT_OK, Intent().putExtra("wps_ids", longArrayOf(wpId)))
        planner.findViewById<View>(R.id.btRouteInverse).performClick()
        assertEquals("Station", text(R.id.tvStart))
        assertEquals(app.getString(R.string.currentLocation), text(R.id.tvEnd))

        // the route between them, calculated for the types of the route service, shows in its
        // card, which stores it and goes back to the route list
        assertEquals(3, planner.findViewById<Spinner>(R.id.spinnerRouteType).adapter.count)
        waitFor("the route") { text(R.id.infoText).isNotEmpty() }
        planner.findViewById<View>(R.id.routeCard).performClick()
        waitFor("the route list") { planner.isFinishing }
        // The stored name joins start and end with " - "; single() fails unless exactly one route
        // has it, and more than two points means a calculated path was stored, not just the ends.
        val stored = repo.queryRoutes("name=?", arrayOf("Station - ${app.getString(R.string.currentLocation)}"), null, null).single()
        assertTrue(repo.getRoutePoints(stored.id)!!.size > 2)
        // Going back is checked through the planner's next started intent, which must target
        // RouteListActivity.
        assertEquals(RouteListActivity::class.java.name, shadowOf(planner).nextStartedActivity.component!!.className)
    }
}
