/*
 * Checks the GetMap and GetFeatureInfo URLs built for WMS layers: the axis order of BBOX per
 * version and CRS, the pixel parameter names per version, and that requests reach WmsServerStub
 * and their answers parse. wmsLayer builds a CustomWMSTiledMapLayer from a WmsExtra and initLayer,
 * and bbox reads the BBOX parameter back as numbers. The overlay test writes the stub's base url
 * into the host preference before HostSettings.init and then fetches through HostSettings.resolve.
 * The URL thus keeps its public host while the image comes from the stub.
 */
package app.capabilities

import android.net.Uri
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.overlays.SwissWMSGeoOverlayBase
import com.miberen.mapapp.stubs.WmsServerStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import proj.ProjectionBoundsParser
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WmsGetMapTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A layer with the given WMS version and EPSG code, two layers and PNG tiles, whose bounds
     * hold tile 134/90 at zoom 8 but not tile 0/0.
     */
    private fun wmsLayer(version: String, crs: Int) = CustomWMSTiledMapLayer().apply {
        val extra = CustomWMSTiledMapLayer.WmsExtra(version, crs, null, "https://example.org/wms", "roads,rivers", "",
            "image/png", ProjectionBoundsParser(0.0, 0.0, 1.0, 1.0), BBox84(47.9, 10.7, 45.6, 5.7))
        initLayer(app, CustomWMSTiledMapLayer.WmsInitConfig(extra, "Test", "test_wms", app.cacheDir.path, 0, 20), null)
    }

    /**
     * Splits the BBOX value at its commas; the !! fails the test when a URL has no BBOX.
     */
    private fun bbox(url: String) = Uri.parse(url).getQueryParameter("BBOX")!!.split(',').map { it.toDouble() }.toDoubleArray()

    @Test
    fun getMapUrlsGiveTheTileBoxInTheAxisOrderOfTheVersion() {
        // tile 134/90 at zoom 8: longitude 8.4375 to 9.84375, latitude 46.0732 to 47.0402
        val v111 = wmsLayer("1.1.1", 4326).getTileUrl(134, 90, 8)!!
        assertTrue(v111, v111.startsWith("https://example.org/wms?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=roads,rivers&STYLES=&SRS=EPSG:4326&BBOX="))
        assertTrue(v111, v111.endsWith("&WIDTH=256&HEIGHT=256&FORMAT=image/png"))
        // Worked from the tile: at zoom 8 a tile is 360 / 256 = 1.40625 degrees wide, so x 134
        // starts at 134 × 1.40625 − 180 = 8.4375. Version 1.1.1 gives longitude before latitude.
        assertArrayEquals(doubleArrayOf(8.4375, 46.0732, 9.84375, 47.0402), bbox(v111), 1e-4)

        val v130 = wmsLayer("1.3.0", 4326).getTileUrl(134, 90, 8)!!
        assertTrue(v130, v130.contains("VERSION=1.3.0") && v130.contains("&CRS=EPSG:4326&"))
        // The same box in 1.3.0 with EPSG:4326 puts latitude first, because that version follows
        // the axis order of the CRS.
        assertArrayEquals(doubleArrayOf(46.0732, 8.4375, 47.0402, 9.84375), bbox(v130), 1e-4)

        // Web Mercator metres are easting first in both versions
        val mercator = wmsLayer("1.3.0", 3857).getTileUrl(134, 90, 8)!!
        // Easting is degrees × 20037508.34 / 180, so 8.4375 gives 939258.2; the northings come
        // from the Mercator formula on the latitudes.
        assertArrayEquals(doubleArrayOf(939258.2, 5792092.3, 1095801.2, 5948635.3), bbox(mercator), 0.1)

        // a tile outside the layer's bounds has no url
        assertNull(wmsLayer("1.3.0", 4326).getTileUrl(0, 0, 8))
    }

    @Test
    fun theSwissWmsOverlayGetsItsTilesAsGetMapImages() {
        val stub = WmsServerStub().start()
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wms.geo.admin.ch", stub.baseUrl).commit()
            HostSettings.init(app)
            // This URL keeps the public host; only HostSettings.resolve below points it at the
            // stub.
            val url = SwissWMSGeoOverlayBase.SwissSchiessUndGefahrenzonenOverlay().getTileUrl(134, 90, 8)!!
            assertTrue(url, url.startsWith("https://wms.geo.admin.ch/?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS=ch.vbs.schiessanzeigen&"))
            val image = ImageIO.read(URL(HostSettings.resolve(url)))
            // The decoded tile is 256 px square.
            assertEquals(256, image.width)
            assertEquals(256, image.height)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun featureInfoAsksForThePixelUnderTheNamesOfTheVersion() {
        val stub = WmsServerStub().start()
        try {
            // Any layer the stub serves; the asserts below expect the stub to return it under the
            // layer property.
            val layer = stub.layers.first()
            val point = com.miberen.mapapp.model.AGeoPoint(46.95, 7.45)
            for (version in listOf(WmsVersion.V1_1_1, WmsVersion.V1_3_0)) {
                val request = WmsFeatureInfoRequest(version, 3857, stub.baseUrl + "/", layer, WmsFeatureInfoRequest.OutFormat.JSON, JsonFeaturesParser())
                val url = request.buildQueryUrl(point, 12)!!
                val pixel = if (version == WmsVersion.V1_1_1) listOf("X", "Y") else listOf("I", "J")
                assertTrue(url, pixel.all { Uri.parse(url).getQueryParameter(it) != null })
                // Fetches the URL from the stub and parses the JSON it returns.
                val result = request.parseResponse(app, URL(url).readText())
                assertTrue(result.isValid)
                // Exactly one feature is expected, and its properties are turned into a key-value
                // map.
                val props = result.features.single().properties.associate { it.key to it.value }
                assertEquals(layer, props["layer"])
                // within a pixel of zoom 12 (360° / 2^20)
                assertEquals(point.latitude, props["lat"]!!.toDouble(), 4e-4)
                assertEquals(point.longitude, props["lon"]!!.toDouble(), 4e-4)
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun featureInfoWorksOnAServicesPathThatAlreadyHasAQuery() {
        val stub = WmsServerStub().start()
        try {
            val layer = stub.layers.first()
            // The base URL already has a query, so the request must append its parameters with &
            // and keep map.
            val request = WmsFeatureInfoRequest(WmsVersion.V1_3_0, 3857, stub.baseUrl + "/services/wms?map=demo", layer,
                WmsFeatureInfoRequest.OutFormat.JSON, JsonFeaturesParser())
            val url = request.buildQueryUrl(com.miberen.mapapp.model.AGeoPoint(46.95, 7.45), 12)!!
            assertEquals("demo", Uri.parse(url).getQueryParameter("map"))
            assertTrue(request.parseResponse(app, URL(url).readText()).isValid)
        } finally {
            stub.stop()
        }
    }
}
