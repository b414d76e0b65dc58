/*
 * Checks UtmConverter both ways in both hemispheres, the Svalbard zone widths it uses, and
 * UndoStack's order of undo and redo. The undo test uses commands that add to and remove from a
 * shared list.
 */
package app.coords

import com.miberen.mapapp.model.BBox84
import geo.LatLonPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UtmAndUndoTest {

    @Test
    fun utmConvertsBothWays() {
        val utm = UtmConverter()
        // Bern: zone 32, band T
        val coord = UtmCoord()
        utm.latLonToUtm(46.95, 7.44, coord)
        assertEquals("32T", coord.zoneKey())
        assertEquals(381_290.5, coord.easting, 1.0)
        assertEquals(5_200_788.9, coord.northing, 1.0)

        val back = LatLonPoint()
        // Formats to text and parses that text back, so the round trip covers both format and
        // parseUtmToLatLon.
        utm.parseUtmToLatLon(utm.format(46.95, 7.44), back)
        assertEquals(46.95, back.latitude, 1e-4)
        assertEquals(7.44, back.longitude, 1e-4)

        // southern hemisphere: Sydney, zone 56 band H
        utm.latLonToUtm(-33.8688, 151.2093, coord)
        assertEquals("56H", coord.zoneKey())
        // Converts the filled coord object back directly, without text.
        utm.utmToLatLon(coord, back)
        assertEquals(-33.8688, back.latitude, 1e-4)
    }

    @Test
    fun svalbardZonesAreTwelveDegreesWide() {
        // band X: zone 33 runs from 9°E to 21°E
        val box = BBox84()
        UtmConverter().latLonToBBox(15.0, 78.0, box)
        assertEquals(9.0, box.west, 1e-9)
        assertEquals(21.0, box.east, 1e-9)
    }

    @Test
    fun undoStackUndoesAndRedoesInOrder() {
        val values = ArrayList<Int>()
        fun add(v: Int) = object : UndoCommand() {
            override fun execute() { values.add(v) }
            override fun undo() { values.remove(v) }
            override fun getDescription() = "add $v"
        }
        val stack = UndoStack("Undo", "Redo")
        stack.execute(add(1))
        stack.execute(add(2))
        // The labels join the stack's prefix with the description of the command next in line.
        assertEquals("Undo add 2", stack.undoLabel)
        assertTrue(stack.undo())
        assertEquals(listOf(1), values)
        assertEquals("Redo add 2", stack.redoLabel)
        // a new command drops the redo tail
        stack.execute(add(3))
        // values is now [1, 3], and the redo entry for 2 is gone.
        assertFalse(stack.canRedo())
        assertFalse(stack.redo())
        // Both undos succeed, removing 3 and then 1; a third finds nothing left and returns false.
        assertTrue(stack.undo() && stack.undo())
        assertEquals(emptyList<Int>(), values)
        assertFalse(stack.undo())
    }
}
