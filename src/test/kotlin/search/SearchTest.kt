/*
 * Runs SearchManager end to end under Robolectric against a local GeocoderStub server. Each test
 * edits the server preferences so that the app's Photon and Nominatim requests go to the stub, and
 * reloads HostSettings. It then sets the connectivity state and checks the categorized results of
 * a search in a Switzerland box, reverse geocoding, or the search history and suggestions.
 * pointAtStub leaves every test offline, so a test that needs the online providers calls
 * setOnline(true) itself. After each test the SearchManager singleton and the IntentTargetResolver
 * are released, so no state carries over.
 */
package search

import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import app.routes.SearchManager
import com.miberen.mapapp.CategorizedSearchResults
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.stubs.GeocoderStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Started when the test instance is built; JUnit builds one instance per test, so each test
     * gets its own server, and stop() closes it.
     */
    private val stub = GeocoderStub().start()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The area passed to every search, spanning latitudes 45.6755 to 47.9163 and longitudes 5.7349
     * to 10.6677.
     */
    private val switzerland = BBox84(47.9163, 10.6677, 45.6755, 5.7349)
    /**
     * The MGRS test expects its text to decode to these coordinates, and the offline city test
     * expects this latitude for Bern.
     */
    private val bern = Location("gps").apply { latitude = 46.948; longitude = 7.4474 }

    @Before
    fun pointAtStub() {
        // commit() writes synchronously, so both server URLs are stored before HostSettings.init
        // runs on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.photon.komoot.io", stub.baseUrl)
            .putString("server.nominatim.openstreetmap.org", stub.baseUrl).commit()
        HostSettings.init(app)
        // Offline unless a test goes online: online, Robolectric's Geocoder never answers, so
        // each search waits the 5 s that SearchManager gives its providers.
        setOnline(false)
    }

    @After
    fun stop() {
        stub.stop()
        // The next test then gets a new manager instead of this test's history and providers.
        SearchManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    /**
     * The active network gets a fresh capability set that has INTERNET only when online is true;
     * an empty set reads as offline.
     */
    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun search(term: String, location: Location? = null): List<CategorizedSearchResults> =
        SearchManager.getInstance(app).search(app, term, switzerland, location)

    /**
     * Fails the test unless exactly one category has this display name and that category holds
     * exactly one result.
     */
    private fun only(cats: List<CategorizedSearchResults>, category: String): SearchResult {
        val cat = cats.single { it.getDisplayName(app) == category }
        return cat.results.single()
    }

    @Test
    fun latLonTextFindsThePosition() {
        val sr = only(search("46.95, 7.44"), "Coordinate")
        assertEquals(46.95, sr.latitude, 1e-9)
        assertEquals(7.44, sr.longitude, 1e-9)
    }

    @Test
    fun mgrsTextFindsThePosition() {
        val sr = only(search("32T LT 81849 00555"), "Coordinate")
        assertEquals(46.948, sr.latitude, 1e-4)
        assertEquals(7.4474, sr.longitude, 1e-4)
    }

    @Test
    fun bearingAndDistanceTextFindsThePointFromTheLocation() {
        // 90° and 1000 m east of the location; "1000" is no bearing, so there is one reading only
        val sr = only(search("90 1000", bern), "Coordinate")
        assertEquals(1000f, sr.location.distanceTo(bern), 0.5f)
        assertEquals(90f, bern.bearingTo(sr.location), 0.1f)
        assertEquals("1", sr.label)
    }

    @Test
    fun cityNameFindsTheCityOffline() {
        val places = search("Bern").single().results
        // offline only the offline providers run: the city database
        assertTrue(places.all { it.providerName == "City" })
        assertEquals("Bern", places.first().title)
        assertEquals(46.948, places.first().latitude, 1e-6)
    }

    @Test
    fun onlineSearchFindsThePlaceThroughPhotonAndNominatim() {
        setOnline(true)
        // Both online providers put their hits into the "Place name" category, so each hit is
        // picked out by providerName.
        val places = search("Zytglogge").single { it.getDisplayName(app) == "Place name" }.results
        val photon = places.single { it.providerName == "photon.komoot.io" }
        assertEquals("Zytglogge, Kramgasse", photon.title)
        assertEquals(46.9479, photon.latitude, 1e-6)
        val nominatim = places.single { it.providerName == "OpenStreetMap Nominatim" }
        assertEquals("Zytglogge, Kramgasse 49, Bern, Switzerland", nominatim.title)
        // The stub sends the Nominatim class and type as separate fields; the app shows them
        // joined here.
        assertEquals("tourism, attraction", nominatim.details)
    }

    @Test
    fun nearbySearchFindsPlacesAroundTheLocationFirst() {
        setOnline(true)
        val cats = search("Restaurant", bern)
        // With a location passed, the first category is "Nearby", ahead of any other category.
        assertEquals("Nearby", cats.first().getDisplayName(app))
        val sr = cats.first().results.single()
        assertEquals("Kornhauskeller", sr.title)
        // The result's distance field must equal the real distance to bern within 0.01 m.
        assertEquals(sr.location.distanceTo(bern), sr.distance, 0.01f)
    }

    @Test
    fun reverseGeocodersGiveTheAddressOfTheNearestPlace() {
        val near = AGeoPoint(46.94795, 7.44805)
        // The stub answers /reverse with the gazetteer place nearest to the point. Photon's text
        // here leaves out the place name, while Nominatim's display_name starts with it.
        assertEquals("Kramgasse 49, Bern, Switzerland", PhotonReverseGeocoder().reverseGeocodeAt(near))
        val address = NominatimReverseGeocoder(app).reverseGeocodeAt(near)
        assertEquals("Zytglogge, Kramgasse 49, Bern, Switzerland", address)
        // the last part keeps its separator
        assertEquals("Kramgasse 49, Bern, Switzerland", NominatimReverseGeocoder.shortenAddress(address, 40))
    }

    @Test
    fun historyRecordsASearchAndSuggestsIt() {
        val sm = SearchManager.getInstance(app)
        search("Winterthur")
        // This term differs only in case and a trailing space. Because the count below stays 1, it
        // does not become a second history entry.
        search("winterthur ")
        assertEquals(1, sm.getSearchHistoryCount())
        sm.getSuggestions(app, "Wint").use { c ->
            // the search and the city of the city database
            assertEquals(2, c.count)
            c.moveToFirst()
            assertEquals("Winterthur", c.getString(c.getColumnIndexOrThrow("term")))
            val types = (0 until c.count).map { c.moveToPosition(it); c.getInt(c.getColumnIndexOrThrow("sugType")) }
            // The two rows carry sugType 0 and 1, one of each, in whatever order the cursor
            // returns them.
            assertEquals(setOf(0, 1), types.toSet())
        }
        sm.clearHistory()
        assertEquals(0, sm.getSearchHistoryCount())
    }

    @Test
    fun emptyOrUnparsableQueryFindsNothing() {
        val sm = SearchManager.getInstance(app)
        // The terms are empty, blank, pure punctuation, and a coordinate whose latitude of 99.5 is
        // above 90.
        for (term in listOf("", "  ", "#?;!", "99.5, 7.4")) {
            assertTrue(term, search(term).isEmpty())
            assertEquals(0, sm.getSuggestions(app, term).count)
        }
        // None of the rejected terms reached the history.
        assertEquals(0, sm.getSearchHistoryCount())
    }
}
