package app.export

import android.content.Context
import com.miberen.mapapp.model.WayPoint
import java.io.IOException
import java.io.InputStream

/**
 * Reads the ';'-separated tables that [CsvWayPointExporter] (one waypoint a row: name,
 * description, latitude, longitude, altitude, time, icon id, UTM) and [CsvTrackExporter] (one
 * track point a row: latitude, longitude, altitude, time) write. The first row holds the column
 * titles; the column count tells the two apart. Track rows make one track.
 */
internal class CsvParser : StreamImporter() {

    @Throws(IOException::class)
    override fun readStream(ctx: Context, dCol: TrackListener, stream: InputStream?, importListener: ImportListener?) {
        if (stream == null) return
        val rows = parseRows(stream.bufferedReader().readText())
        if (rows.isEmpty()) throw IOException("Empty CSV file")
        val columns = rows[0].size
        if (columns != ExportColumns.allColumns.size && columns != ExportColumns.trackColumns.size) {
            throw IOException("Unknown CSV columns: ${rows[0].joinToString(";")}")
        }
        // All rows are read before any is reported, so a bad row adds nothing.
        val body = rows.drop(1)
        body.forEach { if (it.size != columns) throw IOException("Bad CSV row: ${it.joinToString(";")}") }
        if (columns == ExportColumns.trackColumns.size) {
            body.forEach { c -> number(c[0]); number(c[1]) }
            body.forEach { c ->
                val alt = c[2].toDoubleOrNull()
                dCol.addPoint(number(c[1]), number(c[0]), alt != null, alt ?: 0.0, GpxParser.parseTime(c[3]), false, 0.0, false, 0.0)
            }
            if (body.isNotEmpty()) dCol.addTrack(null, null, null, false, false, true, false)
        } else {
            body.map { c ->
                val wp = WayPoint(c[0], number(c[2]), number(c[3]), GpxParser.parseTime(c[5])?.time ?: 0L)
                wp.note = c[1].ifEmpty { null }
                c[4].toDoubleOrNull()?.let { wp.setAltitude(it.toFloat()) }
                wp.index = c[6].toIntOrNull() ?: 0
                wp
            }.forEach { dCol.addWayPoint(it) }
        }
    }

    /**
     * The rows of [text], split at ';' and line breaks outside quotes; a quoted cell's doubled
     * quotes are one quote. Blank lines are skipped.
     */
    private fun parseRows(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        fun endRow() {
            row.add(cell.toString())
            cell.setLength(0)
            if (row.size > 1 || row[0].isNotBlank()) rows.add(row)
            row = ArrayList()
        }
        while (i < text.length) {
            val ch = text[i]
            when {
                quoted && ch == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                quoted -> cell.append(ch)
                ch == ';' -> { row.add(cell.toString()); cell.setLength(0) }
                ch == '\n' -> endRow()
                ch != '\r' -> cell.append(ch)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) endRow()
        return rows
    }

    private fun number(cell: String): Double = cell.toDoubleOrNull() ?: throw IOException("Not a number: $cell")
}
