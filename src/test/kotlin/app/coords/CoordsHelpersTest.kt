package app.coords

import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackPoint
import java.io.FileNotFoundException
import java.net.UnknownHostException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordsHelpersTest {

    @Test
    fun intervalCodecRoundTrip() {
        val encoded = IntervalCodec.encode(intArrayOf(3, 17))
        assertArrayEquals(intArrayOf(3, 17), IntervalCodec.decode(encoded))
        assertNull(IntervalCodec.decode(null))
        assertNull(IntervalCodec.decode(""))
        assertNull(IntervalCodec.decode("3,x"))
    }

    @Test
    fun trackExtractorFlattensSegmentsAndCountsValidPoints() {
        val track = Track()
        track.addSegment(Track.TrackSegment().apply {
            addPoint(TrackPoint(8.0, 47.0))
            addPoint(TrackPoint(8.1, 47.1))
        })
        track.addSegment(Track.TrackSegment().apply { points = null })
        track.addSegment(Track.TrackSegment().apply { addPoint(TrackPoint(8.2, 47.2)) })

        val pts = TrackExtractor.extractPoints(track)!!
        assertEquals(listOf(47.0, 47.1, 47.2), pts.map { it.latitude })
        assertNull(TrackExtractor.extractPoints(Track()))

        assertEquals(2L, TrackExtractor.countPoints(listOf(TrackPoint(8.0, 47.0), TrackPoint(Double.NaN, Double.NaN), TrackPoint(9.0, 46.0))))
    }

    @Test
    fun errorMessagesNameTheKindOfFailure() {
        assertEquals("Unknown host: example.org", ErrorMessages.describeException(UnknownHostException("example.org")))
        assertEquals("File not found", ErrorMessages.describeException(FileNotFoundException()))
        assertEquals("IllegalStateException: bad", ErrorMessages.describeException(IllegalStateException("bad")))
    }

    @Test
    fun httpRequestHelperUrlParams() {
        val sb = StringBuilder("https://a.example/wms")
        HttpRequestHelper.appendSeparator(sb)
        sb.append("Service=WMS")
        HttpRequestHelper.appendSeparator(sb)
        assertEquals("https://a.example/wms?Service=WMS&", sb.toString())
        val open = StringBuilder("https://a.example/wms?map=x&")
        HttpRequestHelper.appendSeparator(open)
        assertEquals("https://a.example/wms?map=x&", open.toString())

        assertTrue(HttpRequestHelper.hasParam("https://a.example/wms?SERVICE=WMS&request=x", "Service"))
        assertFalse(HttpRequestHelper.hasParam("https://a.example/wms?myService=WMS", "Service"))
        assertFalse(HttpRequestHelper.hasParam("https://a.example/Service", "Service"))
    }

    @Test
    fun fileExtension() {
        assertEquals("kml", FileUtils.fileExtension("/sd/my.dir/track.kml"))
        assertNull(FileUtils.fileExtension("/sd/my.dir/track"))
        assertNull(FileUtils.fileExtension(".hidden"))
    }
}
