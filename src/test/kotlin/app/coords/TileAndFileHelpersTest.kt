package app.coords

import com.miberen.mapapp.model.BBox84
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.DirDeleteListener
import util.FileWalkCallback
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs
import kotlin.math.max

/** The tile enumeration behind caching/deleting/recounting cached maps; the folder helpers of the file tasks. */
@RunWith(RobolectricTestRunner::class)
class TileAndFileHelpersTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Zurich: Web Mercator tiles x 2143..2146, y 1433..1435 at zoom 12; x 4287..4292, y 2866..2871 at 13. */
    private val bbox = BBox84(47.45, 8.65, 47.30, 8.40)

    private class Recorder(val cancelAfter: Int = Int.MAX_VALUE) : TileDownloadCallbacks.TileDownloadListener {
        val ranges = ArrayList<List<Long>>()
        val tiles = ArrayList<Triple<Long, Long, Int>>()
        var finished = false

        override fun onZoomLevelStarted(zoomLevel: Int, startTileX: Long, endTileX: Long, startTileY: Long, endTileY: Long) {
            ranges.add(listOf(zoomLevel.toLong(), startTileX, endTileX, startTileY, endTileY))
        }
        override fun onTile(x: Long, y: Long, z: Int) { tiles.add(Triple(x, y, z)) }
        override fun onFinished() { finished = true }
        override fun isCancelled() = tiles.size >= cancelAfter
    }

    @Test
    fun radialEnumerationVisitsEachTileOnceFromTheCentreOutwards() {
        val enumerator = TileDownloadCallbacks(TileDownloadCallbacks.SearchPattern.RADIAL, null)
        val rec = Recorder()
        enumerator.enumerate(bbox, 12, 13, rec)

        assertEquals(listOf(listOf(12L, 2143, 2146, 1433, 1435), listOf(13L, 4287, 4292, 2866, 2871)), rec.ranges)
        val expected = rec.ranges.flatMap { (z, x0, x1, y0, y1) ->
            (x0..x1).flatMap { x -> (y0..y1).map { y -> Triple(x, y, z.toInt()) } }
        }.toSet()
        assertEquals(48L, enumerator.countTiles(bbox, 12, 13))
        assertEquals(48, rec.tiles.size)
        assertEquals(expected, rec.tiles.toSet())
        assertTrue(rec.finished)
        val z13 = rec.tiles.filter { it.third == 13 }
        assertEquals(Triple(4289L, 2868L, 13), z13.first())
        val rings = z13.map { max(abs(it.first - 4289), abs(it.second - 2868)) }
        assertEquals(rings.sorted(), rings)
    }

    @Test
    fun cancelledEnumerationStopsButStillFinishes() {
        val rec = Recorder(cancelAfter = 5)
        TileDownloadCallbacks().enumerate(bbox, 12, 13, rec)
        assertEquals(5, rec.tiles.size)
        assertTrue(rec.finished)
    }

    private fun walked(dir: File) = ArrayList<String>().also { seen ->
        StatFsHelper.walk(dir, object : FileWalkCallback<File> {
            override fun onFile(t: File) { seen.add(t.relativeTo(dir).path) }
            override fun isCancelled() = false
        })
    }

    private class ProgressLog : DirDeleteListener() {
        val steps = ArrayList<Pair<Int, Int>>()
        override fun onProgress(filesDeleted: Int, totalFileCount: Int) { steps.add(filesDeleted to totalFileCount) }
    }

    @Test
    fun preparedFoldersAreWalkedAndDeletedWithProgress() {
        val root = tmp.newFolder("root")
        val photo = StatFsHelper.prepare(root, "a/b/photo.jpg", false)
        assertTrue(File(root, "a/b").isDirectory)
        assertFalse(photo.exists())
        photo.writeText("x")
        StatFsHelper.prepare(root, "c", true)

        val seen = walked(root)
        assertEquals(setOf("a", "a/b", "a/b/photo.jpg", "c"), seen.toSet())
        assertTrue(seen.indexOf("a/b") < seen.indexOf("a/b/photo.jpg"))

        val log = ProgressLog()
        StatFsHelper.deleteDir(root, log)
        assertFalse(root.exists())
        // a, a/b, photo.jpg, c and root itself
        assertEquals((1..5).map { it to 5 }, log.steps)
    }

    @Test
    fun missingFolderIsWalkedEmptyAndFailsToDelete() {
        val missing = File(tmp.root, "gone")
        assertTrue(walked(missing).isEmpty())
        assertThrows(FileNotFoundException::class.java) { StatFsHelper.deleteDir(missing, ProgressLog()) }
    }
}
