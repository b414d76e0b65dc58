/*
 * Writes waypoints to a semicolon-separated text file with every column in
 * ExportColumns.allColumns: a header row of titles, then one row per waypoint. Each cell passes
 * through quote before it is written, so names or notes holding the separator, quotes or line
 * breaks stay inside one cell. The UTM cell is computed by converting the waypoint's latitude and
 * longitude into the single UtmCoord instance the exporter holds.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.UtmConverter
import app.coords.UtmCoord
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

internal class CsvWayPointExporter : ExportFormat() {

    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns = ExportColumns.allColumns
    private val utmConverter = UtmConverter()
    /**
     * Reused for every row: the converter fills it in and its text is read at once, before the
     * next row overwrites it.
     */
    private val utmCoordinate = UtmCoord()

    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {

        BufferedWriter(FileWriter(outFile)).use {

            // Columns
            columns.indices.forEach { index ->
                it.write(ExportColumns.columnTitle(ctx, columns[index]))
                it.write(if (index < columns.size - 1) separator else lineSeparator)
            }

            // Points
            items.forEach { wayPoint ->
                wayPoint as WayPoint
                columns.indices.forEach { columnIndex ->
                    val cellValue = when (columns[columnIndex]) {
                        // This when has no else, so adding a Column value stops this file from
                        // compiling until a branch is added here.
                        ExportColumns.Column.Name -> wayPoint.name
                        // A missing note gives an empty cell.
                        ExportColumns.Column.Description -> wayPoint.note ?: ""
                        ExportColumns.Column.Latitude -> CoordFormat.formatCoordinate(wayPoint.latitude)
                        ExportColumns.Column.Longitude -> CoordFormat.formatCoordinate(wayPoint.longitude)
                        ExportColumns.Column.Altitude -> CoordFormat.formatAltitude(wayPoint.altitude)
                        ExportColumns.Column.UTM -> {
                            wayPoint.geoPoint.let { geoPoint ->
                                utmConverter.latLonToUtm(geoPoint.latitude, geoPoint.longitude, utmCoordinate)
                                utmCoordinate.toString()
                            }
                        }
                        ExportColumns.Column.Time -> Iso8601Utils.format(wayPoint.time)
                        // The IconId column holds the waypoint's index field as decimal text.
                        ExportColumns.Column.IconId -> wayPoint.index.toString()
                    }
                    it.write(quote(cellValue))
                    it.write(if (columnIndex < columns.size - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }

    /** A cell holding the separator, a quote or a line break is quoted, its quotes doubled. */
    private fun quote(cell: String): String =
        if (cell.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) "\"" + cell.replace("\"", "\"\"") + "\"" else cell
}
