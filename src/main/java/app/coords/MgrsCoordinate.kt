/*
 * Formats a UTM position as an MGRS string. The position is held in the inherited UtmCoord fields.
 * The string is the zone number and latitude band, then a column and a row letter naming the 100
 * km square, then five easting and five northing digits. GridLetters turns the rounded easting,
 * the rounded northing and the zone into those two letters. toString joins every part, putting the
 * separator between groups. The separator is set empty in init.
 */
package app.coords

import java.util.Hashtable

/**
 * MGRS coordinate.
 *
 */
class MgrsCoordinate : UtmCoord() {

    /**
     * This stores values used to compute MGRS grid letters.
     */
    private class GridLetters {
        private val columnLetters = Hashtable<Int, String>()
        private val rowLetters = Hashtable<Int, String>()

        init {
            columnLetters[1] = "A"
            columnLetters[2] = "B"
            columnLetters[3] = "C"
            columnLetters[4] = "D"
            columnLetters[5] = "E"
            columnLetters[6] = "F"
            columnLetters[7] = "G"
            columnLetters[8] = "H"
            columnLetters[9] = "J"
            columnLetters[10] = "K"
            columnLetters[11] = "L"
            columnLetters[12] = "M"
            columnLetters[13] = "N"
            columnLetters[14] = "P"
            columnLetters[15] = "Q"
            columnLetters[16] = "R"
            columnLetters[17] = "S"
            columnLetters[18] = "T"
            columnLetters[19] = "U"
            columnLetters[20] = "V"
            columnLetters[21] = "W"
            columnLetters[22] = "X"
            columnLetters[23] = "Y"
            columnLetters[24] = "Z"

            rowLetters[0] = "V"
            rowLetters[1] = "A"
            rowLetters[2] = "B"
            rowLetters[3] = "C"
            rowLetters[4] = "D"
            rowLetters[5] = "E"
            rowLetters[6] = "F"
            rowLetters[7] = "G"
            rowLetters[8] = "H"
            rowLetters[9] = "J"
            rowLetters[10] = "K"
            rowLetters[11] = "L"
            rowLetters[12] = "M"
            rowLetters[13] = "N"
            rowLetters[14] = "P"
            rowLetters[15] = "Q"
            rowLetters[16] = "R"
            rowLetters[17] = "S"
            rowLetters[18] = "T"
            rowLetters[19] = "U"
            rowLetters[20] = "V"
        }

        fun columnLetter(e: Double, z: Int): String {
            // For zone 33 and easting 450000: (32 % 3) * 8 = 16, then 1 + 16 + 4.5 - 1 = 20.5,
            // which floors to 20 and gives V. An index outside 1..24 yields an empty string.
            val l = Math.floor(1 + (z - 1) % 3 * 8 + e / 100000.0 - 1)
            return columnLetters[l.toInt()] ?: ""
        }

        fun rowLetter(n: Double, z: Int): String {
            // For zone 33 and northing 5000000: 1 + 0 + 50 = 51, and 51 % 20 = 11 gives L. Even
            // zones start the count at 6 instead of 1.
            var l = Math.floor(((1 + (z - 1) % 2 * 5).toDouble() + (n / 100000).toInt()) % 20)

            if (l < 0) l += 19

            return rowLetters[Math.floor(l).toInt()] ?: ""
        }
    }

    init {
        setRoundingMode(UtmCoord.RoundingMode.round)
        separator = ""
    }

    private val gridLetters = GridLetters()
    /**
     * Describe this MGRS coordinate in a [String].
     *
     * @return a [String] representation of this MGRS coordinate
     */
    override fun toString(): String {
        val e = round(easting)
        val n = round(northing)

        val column = gridLetters.columnLetter(e, zone)
        val row = gridLetters.rowLetter(n, zone)

        // pad the digits with leading zeros
        var edigits = roundedString(easting)
        if (edigits.length < 5) {
            edigits = "00000$edigits"
        }
        // Keeping the last five characters drops the whole 100 km units, which the letters already
        // name; for example, 450000 becomes 50000.
        edigits = edigits.substring(edigits.length - 5)

        var ndigits = roundedString(northing)
        if (ndigits.length < 5) {
            ndigits = "0000$ndigits"
        }
        ndigits = ndigits.substring(ndigits.length - 5)

        val sb = StringBuilder()
        sb.append(format.format(zone.toLong()))
        sb.append(latZone)
        if (separator != null) sb.append(separator)
        sb.append(column)
        sb.append(row)
        if (separator != null) sb.append(separator)
        sb.append(edigits)
        if (separator != null) sb.append(separator)
        sb.append(ndigits)

        return sb.toString()
    }
}
