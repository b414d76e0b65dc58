/*
 * Checks the WMTS tile source against a local TileServerStub: parsing the capabilities document,
 * building tile URLs from it, serving real PNG tiles, and giving null where no URL or document can
 * be had. Each test instance starts its own stub. The Before method then sets the host setting for
 * the capabilities' server to the stub's base URL, so CapabilitiesBuilder fetches from it.
 */
package app.wmts

import androidx.preference.PreferenceManager
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.stubs.TileServerStub
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WmtsTest {
    /**
     * Started when the test instance is built, so there is one stub per test; the After method
     * stops it.
     */
    private val stub = TileServerStub().start()
    private val layer = "ch.swisstopo.pixelkarte-farbe"

    @Before
    fun pointAtStub() = pointAt(stub.baseUrl)

    @After
    fun stopStub() = stub.stop()

    private fun pointAt(base: String) {
        val app = RuntimeEnvironment.getApplication()
        // commit rather than apply, so the value is written before HostSettings.init runs on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wmts.geo.admin.ch", base).commit()
        HostSettings.init(app)
    }

    private fun source(layerId: String) = WmtsTileSource(WmtsSourceConfig(CapabilitiesBuilder().fromUrl(CAPS)!!, "3857_18", layerId))

    @Test
    fun capabilitiesFromTheStubGiveTileUrlsThatServePngs() {
        val caps = CapabilitiesBuilder().fromUrl(CAPS)!!
        assertEquals(stub.layers.toSet(), caps.layers.keys)
        // The matrix set 3857_18 lists zoom levels 0 to 18 as strings.
        assertEquals((0..18).map { "$it" }, caps.tileMatrixSets["3857_18"])
        val l = caps.layers.getValue(layer)
        assertEquals(listOf("3857_18"), l.tileMatrixSetLinks)
        assertEquals(mapOf("Time" to "current"), l.dimensionDefaults)
        assertEquals("default", l.defaultStyle)
        assertEquals("$layer (stand-in)", WmtsOverlayItem(CAPS, layer).title(caps))

        val url = WmtsTileSource(WmtsSourceConfig(caps, "3857_18", layer)).getTileUrl(268, 181, 9)
        // The URL puts the layer, style, time dimension default, matrix set, zoom, column and row
        // into the stub's path.
        assertEquals("${stub.baseUrl}/1.0.0/$layer/default/current/3857/9/268/181.png", url)
        val png = URL(url).readBytes()
        // The first four bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        val img = ImageIO.read(ByteArrayInputStream(png))
        assertEquals(256, img.width)
        assertEquals(256, img.height)
        // One request for the capabilities and one for the tile.
        assertEquals(2, stub.requests.get())
    }

    @Test
    fun zoomBeyondTheMatrixSetOrUnknownLayerGivesNoUrl() {
        // Zoom 19 lies past 18, the last level of the matrix set.
        assertNull(source(layer).getTileUrl(0, 0, 19))
        assertNull(source("no.such.layer").getTileUrl(268, 181, 9))
        // The layer links only to 3857_18, so another matrix set gives no URL.
        assertNull(WmtsTileSource(WmtsSourceConfig(CapabilitiesBuilder().fromUrl(CAPS)!!, "2056_27", layer)).getTileUrl(0, 0, 0))
    }

    @Test
    fun stubAnswers404OutsideItsTiles() {
        val good = source(layer).getTileUrl(268, 181, 9)!!
        // No URL is built for zoom 19, so one for zoom 18 is edited by hand.
        val tooDeep = source(layer).getTileUrl(0, 0, 18)!!.replace("/18/", "/19/")
        for (bad in listOf(good.replace(layer, "no.such.layer"), good.replace("/268/", "/512/"), tooDeep)) {
            assertEquals(bad, 404, (URL(bad).openConnection() as HttpURLConnection).responseCode)
        }
    }

    @Test
    fun unreachableOrNonWmtsServerGivesNullCapabilities() {
        // First a base path where the stub serves no capabilities; then, after the stub stops, a
        // port where nothing listens.
        pointAt(stub.baseUrl + "/nothing-here")
        assertNull(CapabilitiesBuilder().fromUrl(CAPS))
        stub.stop()
        pointAt("http://127.0.0.1:1")
        assertNull(CapabilitiesBuilder().fromUrl(CAPS))
    }

    companion object {
        const val CAPS = "https://wmts.geo.admin.ch/EPSG/3857/1.0.0/WMTSCapabilities.xml"
    }
}
