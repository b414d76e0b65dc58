/*
 * Round-trips tracks, routes and waypoints through the app's export formats and back through the
 * matching parsers, and checks how the export dialog shares files and keeps its format choice.
 * Each test stores data in the singleton managers and exports it into the cache folder. The read
 * helper then feeds the file to a StreamImporter and collects what it finds in a TrackRecorder.
 * Comparisons go through the summary helpers, which reduce a track or waypoint to a list of plain
 * values, so equal content compares equal. The After method clears every singleton the tests
 * touch, so stored data does not carry into the next test.
 */
package app.routes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentActivity
import app.coords.UnitFormatter
import app.dialog.ExportDialog
import app.export.CsvParser
import app.export.GpxParser
import app.export.KmlParser
import app.export.KmzParser
import app.export.StreamImporter
import app.export.TcxParser
import app.export.TrackRecorder
import app.export.ZipWayPointImporter
import app.model.RouteInfo
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.R
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    /**
     * A getter, so each use asks Robolectric for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test; without it, rows stored by one test would still be there for the next,
     * and counts such as countRoutes would be off.
     */
    @After
    fun clear() {
        WayPointManager.clearInstance()
        TrackManager.clearInstance()
        RouteRepository.clearInstance()
        TrackFileExporter.clearInstance()
        KmlExporter.clearInstance()
    }

    @Test
    fun tracksRoundTripInGpxKmlKmzTcx() {
        val tm = TrackManager.getInstance(app)
        // The second track starts 100 steps later, so its points lie 0.1 degree further north and
        // 100 s later than the first track's, and the two summaries differ.
        val ids = longArrayOf(recordTrack("Morning", "Up the hill", 0), recordTrack("Evening", "Down again", 100))
        val stored = ids.map { tm.getTrack(it)!! }
        val formats = listOf(ExportFormat.GPX to GpxParser(), ExportFormat.KML to KmlParser(), ExportFormat.KMZ to KmzParser(), ExportFormat.TCX to TcxParser())
        for ((format, parser) in formats) {
            // The name argument is null, so the file is taken from what export returns rather than
            // built from a known name.
            val file = tm.export(app, format, app.cacheDir, null, ids)!!
            if (format == ExportFormat.KML) {
                // The array schema is declared as Schema, and Duration is the time from first to last point.
                val kml = file.readText()
                // Each track has three points one second apart, so first to last is 2 s, the 2000
                // ms passed to the formatter.
                assertTrue(kml.contains("<Schema id=\"schema\">") && kml.contains("<value>${UnitFormatter.formatElapsedTimeText(2000)}</value>"))
            }
            // TCX has no place for the activity.
            val withActivity = format != ExportFormat.TCX
            // The format name is the assertion message, so a failure says which format lost data;
            // the tracks must come back in the order of ids.
            assertEquals(format.name, stored.map { summary(it, withActivity) }, read(parser, file).getTracks().map { summary(it, withActivity) })
        }
    }

    @Test
    fun routesRoundTripInGpxKmlKmzAndImportAsRoute() {
        val repo = RouteRepository.getInstance(app)
        val first = listOf(AGeoPoint(46.0, 7.0, 500f), AGeoPoint(46.01, 7.02, 510f))
        val ids = longArrayOf(
            repo.insertRoute(RouteInfo(-1, "North"), first),
            repo.insertRoute(RouteInfo(-1, "South"), listOf(AGeoPoint(45.0, 8.0, 300f), AGeoPoint(45.02, 8.01, 320f), AGeoPoint(45.03, 8.0, 330f)))
        )
        // Expected values are read back from the repository rather than taken from the inserted
        // lists, so they hold what the store actually kept.
        val expected = ids.map { id -> listOf(repo.getRouteInfo(id)!!.name, repo.getRoutePoints(id)!!.map { listOf(it.latitude, it.longitude, it.altitude) }) }
        for ((format, parser) in listOf(ExportFormat.GPX to GpxParser(true), ExportFormat.KML to KmlParser(), ExportFormat.KMZ to KmzParser())) {
            val file = repo.export(app, format, app.cacheDir, "routes", ids)!!
            // Each route must come back as one track with exactly one segment; single throws if a
            // format splits it.
            val read = read(parser, file).getTracks().map { t -> listOf(t.info!!.name, t.segments.single().points!!.map { listOf(it.latitude, it.longitude, it.altitude) }) }
            assertEquals(format.name, expected, read)
        }
        // stored with their heights, which the KML of the single route keeps too
        assertEquals(listOf(500f, 510f), repo.getRoutePoints(ids[0])!!.map { it.altitude })
        val single = KmlExporter.getInstance(app).export(app, ExportFormat.KML, app.cacheDir, "single", longArrayOf(ids[0]))!!
        assertEquals(listOf(500f, 510f), read(KmlParser(), single).getTracks().single().segments.single().points!!.map { it.altitude })
        // importRoute stores the first route of the file as a new route, with the file's heights;
        // simplified, its contour keeps them too.
        val gpx = Uri.fromFile(File(app.cacheDir, "routes.gpx"))
        // Only the first route of the file is stored, so the imported points must equal those of
        // "North".
        val imported = repo.importRoute(app, null, gpx, "Imported", null, null)!!.single()
        assertEquals(expected[0][1], repo.getRoutePoints(imported)!!.map { listOf(it.latitude, it.longitude, it.altitude) })
        // The same file is imported again with ImportOptions(true); this time the contour points,
        // not the route points, are compared with the file.
        val simplified = repo.importRoute(app, null, gpx, "Imported", null, ImportOptions(true))!!.single()
        assertEquals(expected[0][1], repo.getContourPoints(simplified)!!.map { listOf(it.latitude, it.longitude, it.altitude) })
    }

    @Test
    fun waypointsRoundTripInCsvAndZipWithPhoto() {
        val store = WayPointManager.getInstance(app)
        val photo = File(app.filesDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The name holds a semicolon and a space, which the CSV round trip at the end must return
        // unchanged; note, altitude, index and a photo file are set so each of them is checked
        // too.
        val a = WayPoint("Hut; upper", 46.5, 7.9, 1700000000000L).apply { note = "open"; setAltitude(2100.5f); index = 3; putData("wp_photo_file", photo) }
        val b = WayPoint("Lake", 46.6, 8.0, 1700000100000L)
        // Expected values are read back from the store, so any field the store fills in is part of
        // the comparison.
        val ids = longArrayOf(store.insertWayPoint(a, false), store.insertWayPoint(b, false))
        val expected = store.getWayPoints(ids).map { summary(it) }

        // single asserts that both waypoints went into one exported file.
        val zip = TrackFileExporter.getInstance(app).listFiles(ids)!!.single()
        val fromZip = read(ZipWayPointImporter(), zip).getWaypoints()
        assertEquals(expected, fromZip.map { summary(it) })
        // The photo comes back as a file whose bytes equal the three written at the start.
        assertArrayEquals(byteArrayOf(1, 2, 3), (fromZip[0].getData("wp_photo_file") as File).readBytes())
        // Stored again, the imported waypoint keeps its photo.
        assertEquals(1, store.getPhotos(store.insertWayPoint(fromZip[0], false)).size)

        // The CSV is built from the zip just read, not from the store, so the two formats are
        // checked one after the other.
        val csv = TrackFileExporter.getInstance(app).exportFile(app, ExportFormat.CSV, app.cacheDir, "wps", listOf(zip))
        assertEquals(expected, read(CsvParser(), csv).getWaypoints().map { summary(it) })
    }

    @Test
    fun malformedFileReportsErrorAndAddsNothing() {
        // The trkpt element is never closed, so the XML is not well formed.
        val bad = File(app.cacheDir, "bad.gpx").apply { writeText("<gpx><trk><trkseg><trkpt lat=\"46\" lon=\"7\"></trkseg></gpx>") }
        val repo = RouteRepository.getInstance(app)
        assertThrows(IOException::class.java) { repo.importRoute(app, null, Uri.fromFile(bad), "Bad", null, null) }
        // The failed import must leave no route behind.
        assertEquals(0L, repo.countRoutes())
    }

    @Test
    fun zipEntryEscapingItsFolderIsRefused() {
        val zip = File(app.cacheDir, "evil.atlwpz")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("wp.atlwp"))
            // The waypoint list names a photo path that climbs one folder up.
            z.write("""[{"name":"A","lat":1,"lon":2,"timestamp":0,"photoInfoPaths":["../evil.txt"]}]""".toByteArray())
            // This entry name goes up out of photos; putNextEntry closes the previous entry first.
            z.putNextEntry(ZipEntry("photos/../evil.txt"))
            z.write("x".toByteArray())
            z.closeEntry()
        }
        val rec = read(ZipWayPointImporter(), zip)
        // No file named evil.txt may appear in the folder above the cache folder, while waypoint A
        // is still read.
        assertFalse(File(app.cacheDir.parentFile, "evil.txt").exists())
        assertEquals(listOf("A"), rec.getWaypoints().map { it.name })
    }

    @Test
    fun exportDialogSharesRoutes() {
        val repo = RouteRepository.getInstance(app)
        val ids = longArrayOf(
            repo.insertRoute(RouteInfo(-1, "A"), listOf(AGeoPoint(46.0, 7.0), AGeoPoint(46.1, 7.1))),
            repo.insertRoute(RouteInfo(-1, "B"), listOf(AGeoPoint(45.0, 7.0), AGeoPoint(45.1, 7.1)))
        )
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Idling the main looper lets the fragment transaction run, so the dialog can then be
        // found by its tag.
        ExportDialog.show(activity, 3, ids)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as ExportDialog
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The share intent may not be there after one idle, so the loop idles and polls up to 100
        // times with 20 ms sleeps, about 2 s in all, before the assertion below fails.
        var started: Intent? = null
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(20); null }
            if (started != null) break
        }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The chooser wraps the send intent, whose stream extra is the shared file's content Uri.
        @Suppress("DEPRECATION")
        val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The Uri goes through the app's file provider authority; its last path segment names the
        // file in the cache folder, which must contain both route names.
        assertEquals("com.miberen.mapapp.files", shared.authority)
        val text = File(app.cacheDir, shared.lastPathSegment!!).readText()
        assertTrue(text.contains("<name>A</name>") && text.contains("<name>B</name>"))
    }

    @Test
    fun exportDialogKeepsFormatCheckedWhenStorageToggled() {
        val repo = RouteRepository.getInstance(app)
        val ids = longArrayOf(repo.insertRoute(RouteInfo(-1, "A"), listOf(AGeoPoint(46.0, 7.0), AGeoPoint(46.1, 7.1))))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ExportDialog.show(activity, 3, ids)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("dialog") as ExportDialog).dialog!!
        // Toggling the storage checkbox must leave the first format radio button checked.
        dialog.findViewById<CheckBox>(R.id.export_to_storage).performClick()
        assertTrue((dialog.findViewById<RadioGroup>(R.id.export_formats).getChildAt(0) as RadioButton).isChecked)
    }

    @Test
    fun kmzExportKeepsDocKmlInItsFolder() {
        // a KML exported earlier under the name "doc", in the folder the KMZ files go to
        val doc = File(app.cacheDir, "doc.kml").apply { writeText("mine") }
        val repo = RouteRepository.getInstance(app)
        // A KMZ export of routes and one of tracks, both written into the cache folder next to
        // doc.kml.
        repo.export(app, ExportFormat.KMZ, app.cacheDir, "routes", longArrayOf(repo.insertRoute(RouteInfo(-1, "A"), listOf(AGeoPoint(46.0, 7.0), AGeoPoint(46.1, 7.1)))))
        TrackManager.getInstance(app).export(app, ExportFormat.KMZ, app.cacheDir, "tracks", longArrayOf(recordTrack("Morning", "Up the hill", 0)))
        assertEquals("mine", doc.readText())
    }

    /**
     * Opens the file, hands its stream to the importer with a fresh TrackRecorder and a null last
     * argument, closes the stream, and returns the recorder with what was read.
     */
    private fun read(importer: StreamImporter, file: File) =
        TrackRecorder().also { r -> file.inputStream().use { importer.readStream(app, r, it, null) } }

    private fun recordTrack(name: String, notes: String, t0: Int): Long {
        val tm = TrackManager.getInstance(app)
        // Three fixes one second apart: step i sits at latitude 46 + (t0 + i) / 1000 and altitude
        // 400.5 + i, so with t0 = 0 the points are 46.000, 46.001 and 46.002 at 400.5, 401.5 and
        // 402.5 m.
        for (i in 0 until 3) {
            tm.addTrackPoint(Location("gps").apply {
                latitude = 46.0 + (t0 + i) / 1000.0; longitude = 7.5; altitude = 400.5 + i; time = 1700000000000L + (t0 + i) * 1000L
            }, 1f, 0f, null)
        }
        // saveTrack stores the points added so far; the description is set afterwards through
        // updateTrack, and it is the value the summary's withActivity flag compares.
        val id = tm.saveTrack(name, notes)!!
        tm.getTrackInfo(id)!!.let { it.description = "Hiking"; tm.updateTrack(it) }
        return id
    }

    /**
     * Every segment's points are flattened into one list, so the summary compares point values but
     * not how they are split into segments; when withActivity is false the description becomes an
     * empty string.
     */
    private fun summary(t: Track, withActivity: Boolean) = listOf(
        t.info!!.name, t.info!!.color, if (withActivity) t.info!!.description else "",
        t.segments.flatMap { s -> s.points!!.map { listOf(it.latitude, it.longitude, it.altitude, it.time) } }
    )

    /**
     * Seven fields per waypoint; the photo is checked on its own.
     */
    private fun summary(wp: WayPoint) = listOf(wp.name, wp.note, wp.latitude, wp.longitude, wp.altitude, wp.time, wp.index)
}
