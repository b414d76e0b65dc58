/*
 * Drives LayerInfoDialogFragment under Robolectric against local HTTP servers and checks the
 * service and layer fields it fills from a WMS capabilities document. setUp starts WmsServerStub
 * and stores its base url under the host preference before HostSettings.init. The first two tests
 * then ask for the public host, and their checks only pass against the stub's answers. show()
 * builds a host activity, opens the dialog with the given arguments and pumps the main looper
 * until the view switcher leaves its loading child. The third test serves its own nested document
 * to check which values a layer takes from its parent.
 */
package app.capabilities

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.R
import com.miberen.mapapp.stubs.LoopbackServer
import com.miberen.mapapp.stubs.WmsServerStub
import com.sun.net.httpserver.HttpExchange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayerInfoDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: WmsServerStub

    @Before
    fun setUp() {
        stub = WmsServerStub().start()
        // commit rather than apply, so the value is written before HostSettings.init runs on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wms.geo.admin.ch", stub.baseUrl).commit()
        HostSettings.init(app)
    }

    @After
    fun tearDown() {
        // Stops the stub after each test, since each test starts a new one in setUp.
        stub.stop()
    }

    /** Shows the dialog for [args] and waits until it has left its loading view. */
    private fun show(args: Bundle): View {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = LayerInfoDialogFragment().apply { arguments = args }
        dialog.showNow(activity.supportFragmentManager, "layerInfo")
        val view = dialog.requireView()
        val switcher = view.findViewById<ViewSwitcher>(R.id.viewswitcher)
        // A ten second deadline: if loading never ends, the loop stops and the assert below fails
        // instead of hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (switcher.displayedChild == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs the tasks posted to the main looper meanwhile, such as the result of the
            // capabilities load; without idling them the switcher would not change in this thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Child 1 is the content view; still 0 here means the deadline ran out.
        assertEquals(1, switcher.displayedChild)
        return view
    }

    /**
     * Reads the text of the TextView with the given id under this view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theDialogShowsTheServiceAndLayerReadFromTheServersCapabilities() {
        val view = show(Bundle().apply {
            putString("capsUrl", "https://wms.geo.admin.ch/")
            putString("layerId", "ch.vbs.schiessanzeigen")
        })
        assertEquals("WMS", view.text(R.id.tv_service_name))
        assertEquals("wms@127.0.0.1", view.text(R.id.tv_service_contact_mail))
        assertEquals("ch.vbs.schiessanzeigen", view.text(R.id.tv_layer_name))
        assertEquals("Layer ch.vbs.schiessanzeigen", view.text(R.id.tv_layer_abstract))
        // the layer takes on the CRS of the root layer
        assertEquals(setOf("EPSG:3857", "EPSG:4326"), view.text(R.id.tv_layer_crs).split(", ").toSet())
    }

    @Test
    fun anUnknownLayerFallsBackToTheRootLayerAndTheServiceGroupCanBeHidden() {
        val view = show(Bundle().apply {
            putString("capsUrl", "https://wms.geo.admin.ch/")
            // An id absent from the stub's capabilities; the asserts show that the dialog then
            // falls back to the root layer, showing its title and no name.
            putString("layerId", "no.such.layer")
            putBoolean("hideServiceGroup", true)
        })
        // hideServiceGroup removes the whole service block with GONE, rather than leaving it
        // empty.
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_service).visibility)
        assertEquals("WMS stand-in", view.text(R.id.tv_layer_title))
        assertEquals(app.getString(R.string.not_available), view.text(R.id.tv_layer_name))
    }

    @Test
    fun aLayerWithSubLayersKeepsItsTitleAndTakesOnTheRootCrs() {
        val doc = "<WMS_Capabilities version=\"1.3.0\"><Service><Name>WMS</Name></Service><Capability>" +
                "<Layer><Title>Root</Title><CRS>EPSG:3857</CRS>" +
                "<Layer><Name>roads</Name><Title>Roads</Title><CRS>EPSG:2056</CRS>" +
                "<Attribution><Title>Road office</Title></Attribution>" +
                "<Layer><Name>roads.main</Name><Title>Main roads</Title></Layer></Layer></Layer></Capability></WMS_Capabilities>"
        val server = object : LoopbackServer() {
            init { startServer() }
            override fun handle(ex: HttpExchange) {
                // doc.length as the content length holds because the document is ASCII only, so
                // its chars and bytes count the same.
                ex.sendResponseHeaders(200, doc.length.toLong())
                ex.responseBody.write(doc.toByteArray())
            }
        }
        try {
            val view = show(Bundle().apply {
                putString("capsUrl", server.baseUrl + "/")
                putString("layerId", "roads")
            })
            assertEquals("Roads", view.text(R.id.tv_layer_title))
            // roads declares EPSG:2056 itself and gets EPSG:3857 from the root layer; comparing
            // sets ignores the order of the comma-separated list.
            assertEquals(setOf("EPSG:2056", "EPSG:3857"), view.text(R.id.tv_layer_crs).split(", ").toSet())
        } finally {
            // finally stops this extra server even when an assert fails, since tearDown only stops
            // the stub.
            server.stop()
        }
    }
}
