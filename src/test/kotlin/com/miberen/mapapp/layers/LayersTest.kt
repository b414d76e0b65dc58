/*
 * Renders map layers onto a 400×300 ARGB bitmap with native graphics and checks pixels at the
 * screen positions that ScreenTileMapView2 computes for given coordinates. map builds and lays out
 * a view for a centre and zoom, render draws layers in the given order onto a fresh transparent
 * bitmap, and px converts latitude and longitude to pixels through the same view. near and empty
 * test small pixel neighbourhoods with a colour tolerance, so anti-aliased edges still match. Each
 * test draws only the layers it names, so any pixel that is not transparent comes from them.
 */
package com.miberen.mapapp.layers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapIconDrawer.MapIcon2
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.UtmGridLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackPoint
import com.miberen.mapapp.model.WayPoint
import geom.PixelPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * The drawn layers on a real map view of 400×300 px (density 1): each draws what its data says
 * where the map puts it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayersTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun map(lat: Double, lon: Double, zoom: Int) = ScreenTileMapView2(ctx, null).apply {
        // Exact measure specs and layout give the view the bitmap's 400×300 size before zoom and
        // centre are set.
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 300)
        setZoomLevel(zoom)
        setMapCenter(lat, lon)
    }

    private fun render(map: ScreenTileMapView2, vararg layers: MapLayer): Bitmap {
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Each layer gets its own Canvas on the same bitmap, so later layers draw over earlier
        // ones.
        layers.forEach { it.draw(Canvas(bmp), map, MapLayer.DrawTarget.Bitmap, null) }
        return bmp
    }

    private fun px(map: ScreenTileMapView2, lat: Double, lon: Double) = map.geoToScreen(lat, lon, PixelPoint())

    /** Some pixel within 1 px of (x, y) is (mostly) [colour]. */
    private fun near(bmp: Bitmap, x: Float, y: Float, colour: Int): Boolean {
        for (dx in -1..1) for (dy in -1..1) {
            val c = bmp.getPixel(x.toInt() + dx, y.toInt() + dy)
            // Checks a 3×3 block: a pixel matches with alpha over 96 and each channel within 40 of
            // the colour, so a red of 200 matches 170 but not 160.
            if (Color.alpha(c) > 96 && abs(Color.red(c) - Color.red(colour)) < 40 &&
                abs(Color.green(c) - Color.green(colour)) < 40 && abs(Color.blue(c) - Color.blue(colour)) < 40
            ) return true
        }
        return false
    }

    /**
     * Three pixels along the row through (x, y) must be fully transparent.
     */
    private fun empty(bmp: Bitmap, x: Float, y: Float) = (-1..1).all { d -> Color.alpha(bmp.getPixel(x.toInt() + d, y.toInt())) == 0 }

    private fun colour(id: Int) = ContextCompat.getColor(ctx, id)

    @Test
    fun markersAreDrawnAtTheirPixels() {
        val map = map(47.0, 8.0, 12)
        // WayPointLayer shows the waypoint of its saved state as a dot with a callout above it
        val marker = WayPointLayer(ctx, Color.RED, 5f, 150f, "Alt", null, null)
        // The layer takes its waypoint from the Bundle key "m" passed to restoreState.
        marker.restoreState(ctx, Bundle().apply { putParcelable("m", WayPoint("Summit", 47.001, 8.002, 2100.0, 0L)) }, "m")
        val labels = LabelLayer(ctx).apply { addMarker(46.998, 7.997) }
        val bmp = render(map, marker, labels)

        val p = px(map, 47.001, 8.002)
        // The dot sits exactly on the waypoint's pixel, in the layer's red.
        assertEquals(Color.RED, bmp.getPixel(p.x.toInt(), p.y.toInt()))
        // Bubble fill lies 16 px above the dot, and the spot 16 px below stays empty.
        assertTrue(near(bmp, p.x, p.y - 16, colour(ColorIds.bubbleFill)))
        assertTrue(empty(bmp, p.x, p.y + 16))
        // LabelLayer's marker is the green waypoint icon
        val q = px(map, 46.998, 7.997)
        assertTrue(near(bmp, q.x, q.y, Color.parseColor("#43A047")))
    }

    @Test
    fun coordinatesLabelIsAtTheTopOfAMapBelowOtherViews() {
        // Laid out again from y 100 to 400, as if placed below other views.
        val map = map(47.0, 8.0, 12).apply { layout(0, 100, 400, 400) }
        val bmp = render(map, CoordsDisplayLayer(ctx))
        val padding = ctx.resources.getDimension(DimenIds.labelPadding)
        // At x 398, just inside the right edge, and padding + 2 px from the bitmap's top,
        // something is drawn.
        assertTrue(Color.alpha(bmp.getPixel(398, (padding + 2).toInt())) != 0)
    }

    @Test
    fun markerCalloutGrowsByDistanceAndBearingOnALocationUpdate() {
        val map = map(47.0, 8.0, 12)
        val marker = WayPointLayer(ctx, Color.RED, 5f, 150f, "Alt", "Dist", "Dir")
        marker.restoreState(ctx, Bundle().apply { putParcelable("m", WayPoint("Summit", 46.99, 8.0, 0L)) }, "m")
        val p = px(map, 46.99, 8.0)
        // Counts the rows above the marker, on its column, that show bubble fill; a taller callout
        // gives more.
        fun bubbleRows() = render(map, marker).let { bmp -> (1 until p.y.toInt()).count { near(bmp, p.x, it.toFloat(), colour(ColorIds.bubbleFill)) } }
        val before = bubbleRows()
        // The location 0.01° south of the marker is accepted (true) and the callout grows.
        assertTrue(marker.onLocationChanged(Location("test").apply { latitude = 46.98; longitude = 8.0 }))
        assertTrue(bubbleRows() > before)
    }

    @Test
    fun aRemovedFocusedWaypointIsNoLongerDrawn() {
        val map = map(47.0, 8.0, 12)
        val layer = WayPointLayer2(ctx, 10f).apply {
            addWayPoints(listOf(WayPoint(1L, "A", 47.0, 7.98, 0L, 12), WayPoint(2L, "B", 47.0, 8.03, 0L, 12)))
            setFocused(getWayPoints()[0])
        }
        val p = px(map, 47.0, 7.98)
        // Everything from 60 px above to 30 px below A, and 30 px to either side, must be
        // transparent.
        fun blank(bmp: Bitmap) = (-30..30).all { dx -> (-60..30).all { dy -> Color.alpha(bmp.getPixel(p.x.toInt() + dx, p.y.toInt() + dy)) == 0 } }
        assertFalse(blank(render(map, layer)))
        layer.removeById(1L)
        assertTrue(blank(render(map, layer)))
    }

    @Test
    fun tracksAreDrawnAlongTheirPoints() {
        val map = map(47.0, 8.0, 12)
        val pts = listOf(AGeoPoint(46.99, 7.98), AGeoPoint(47.0, 8.0), AGeoPoint(47.01, 7.99))
        val screen = pts.map { px(map, it.latitude, it.longitude) }
        // The midpoint on screen of segment i, through which the line must pass.
        fun middle(i: Int) = PixelPoint((screen[i].x + screen[i + 1].x) / 2, (screen[i].y + screen[i + 1].y) / 2)

        val simple = render(map, TrackLayer(ctx).apply { setPoints(pts) })
        for (i in 0..1) assertTrue(near(simple, middle(i).x, middle(i).y, colour(ColorIds.trackLine)))
        // The last point carries a trackDot mark, and a corner away from the track stays empty.
        assertTrue(near(simple, screen[2].x, screen[2].y, colour(ColorIds.trackDot)))
        assertTrue(empty(simple, 20f, 20f))

        // TrackLayer2 draws a track once its path is decorated (in the background)
        val track = Track().apply {
            addSegment(Track.TrackSegment().apply { pts.forEach { addPoint(TrackPoint(it.longitude, it.latitude)) } })
        }
        val layer = TrackLayer2(ctx, MapIcon2.TrackStart, MapIcon2.TrackEnd, Color.BLUE, 4f)
        layer.addTrack(track, Color.BLUE)
        assertEquals(1, layer.trackCount)
        var bmp = render(map, layer)
        // Decoration runs in the background: up to 100 rounds of 20 ms, about 2 s, idling and
        // redrawing until the second segment shows blue.
        for (i in 0 until 100) {
            if (near(bmp, middle(1).x, middle(1).y, Color.BLUE)) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            bmp = render(map, layer)
        }
        for (i in 0..1) assertTrue(near(bmp, middle(i).x, middle(i).y, Color.BLUE))
        // Start and end icons in their own colours at the first and last point.
        assertTrue(near(bmp, screen[0].x, screen[0].y, Color.parseColor("#2E7D32")))
        assertTrue(near(bmp, screen[2].x, screen[2].y, Color.parseColor("#C62828")))
    }

    @Test
    fun utmGridDrawsTheZoneAndBandBorders() {
        // At zoom 5, centred on 47°N, 9°E, the view shows zone 32 and both sides of 48°N.
        val map = map(47.0, 9.0, 5)
        val bmp = render(map, UtmGridLayer(ctx))
        val line = colour(ColorIds.graticule_line)
        // the borders of zone 32 at 6°E and 12°E, and of bands T and U at 48°N
        for (lat in doubleArrayOf(45.0, 47.0)) {
            for (lon in doubleArrayOf(6.0, 12.0)) px(map, lat, lon).let { assertTrue("$lat $lon", near(bmp, it.x, it.y, line)) }
        }
        px(map, 48.0, 9.5).let { assertTrue(near(bmp, it.x, it.y, line)) }
        // none in the zone's middle
        px(map, 46.5, 9.0).let { assertTrue(empty(bmp, it.x, it.y)) }
    }

    @Test
    fun northOfTheUtmRangeOnlyTheBordersAreDrawn() {
        // the grid's conversion of the centre (84.2°N) fails and is skipped; the borders stay
        val map = map(84.2, 9.0, 6)
        val bmp = render(map, UtmGridLayer(ctx))
        val line = colour(ColorIds.graticule_line)
        // band X ends at 84°N; in band X the zone border lies at 9°E (not 6°E or 12°E)
        px(map, 84.0, 7.0).let { assertTrue(near(bmp, it.x, it.y, line)) }
        px(map, 83.98, 9.0).let { assertTrue(near(bmp, it.x, it.y, line)) }
        // 84.3°N, above band X, and 6°E inside band X must both stay blank.
        px(map, 84.3, 9.0).let { assertTrue(empty(bmp, it.x, it.y)) }
        px(map, 83.98, 6.0).let { assertTrue(empty(bmp, it.x, it.y)) }
    }

    @Test
    fun theSvalbardZoneBorderIsDrawnWhenOnlyItIsInView() {
        // the view spans about 6.8°E to 11.2°E: the band X border at 9°E but not the nominal one at 6°E
        val map = map(78.0, 9.0, 7)
        val bmp = render(map, UtmGridLayer(ctx))
        px(map, 78.2, 9.0).let { assertTrue(near(bmp, it.x, it.y, colour(ColorIds.graticule_line))) }
    }

    @Test
    fun scaleBarIsAsLongAsItsDistanceOnTheMap() {
        // at the equator at zoom 10 a pixel is 152.87 m: 200 px hold at most 20 km (130.8 px)
        val map = map(0.0, 0.0, 10)
        assertEquals(152.87, map.metersPerPixel, 0.01)
        val bmp = render(map, ScaleBarLayer(ctx, 200, 20f, 30f, 2f, 0))
        // 20000 / 152.87 = 130.8, truncated to 130: the bar runs from x 20 to 150 at 30 px above
        // the bottom, and 6 px past its end is empty.
        val end = 20 + (20000 / map.metersPerPixel).toInt()
        val y = 300 - 30f
        assertTrue(near(bmp, 21f, y, Color.BLACK))
        assertTrue(near(bmp, end - 1f, y, Color.BLACK))
        assertTrue(empty(bmp, end + 6f, y))
    }

    @Test
    fun targetLineRunsFromTheLocationToTheTarget() {
        val map = map(47.0, 8.0, 12)
        fun loc(lat: Double, lon: Double) = Location("test").apply { latitude = lat; longitude = lon }
        val layer = TargetDistanceLayer(ctx, MapIcon2.TrackEnd, Color.MAGENTA, 20f, false)
        layer.setTarget(loc(47.0, 8.02), "target")
        layer.setCurrentLocation(loc(47.0, 7.98))
        var bmp = render(map, layer)
        val from = px(map, 47.0, 7.98)
        val to = px(map, 47.0, 8.02)
        // a dashed line: about half of the pixels between them are drawn
        val drawn = (from.x.toInt() + 12 until to.x.toInt() - 12).count { near(bmp, it.toFloat(), from.y, Color.MAGENTA) }
        assertTrue(drawn in 30..(to.x - from.x).toInt() - 40)
        // The target's end icon is drawn at its pixel.
        assertTrue(near(bmp, to.x, to.y, Color.parseColor("#C62828")))

        // a line wholly north of the view is not drawn at all, nor its target
        layer.setTarget(loc(47.2, 8.02), "target")
        layer.setCurrentLocation(loc(47.2, 7.98))
        bmp = render(map, layer)
        // Every pixel of the bitmap stays transparent.
        assertFalse((0 until 300).any { y -> (0 until 400).any { x -> Color.alpha(bmp.getPixel(x, y)) != 0 } })
    }

    @Test
    fun crosshairMarksTheCentre() {
        val bmp = render(map(47.0, 8.0, 12), CrosshairLayer(ctx, 2f, Color.RED, 4f, Color.WHITE))
        // arms of 24 px (crosshair_line_length) start 4 px (crosshair_inner_gap) from the centre
        for ((x, y) in listOf(200 to 150, 185 to 150, 215 to 150, 200 to 135, 200 to 165)) assertEquals(Color.RED, bmp.getPixel(x, y))
        // 34 px above and 35 px left of the centre lie past the 28 px arm ends.
        assertEquals(0, Color.alpha(bmp.getPixel(200, 116)))
        assertEquals(0, Color.alpha(bmp.getPixel(165, 150)))
    }
}
