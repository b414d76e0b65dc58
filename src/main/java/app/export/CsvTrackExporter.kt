/*
 * Writes the points of one or more tracks to a semicolon-separated text file. export first gathers
 * every point of every track into one list, then writes a header row of titles and one row per
 * point, with columns in the order of ExportColumns.trackColumns. Points of all tracks follow one
 * another, with no row marking where one track ends.
 */
package app.export

import android.content.Context
import app.coords.CoordFormat
import app.coords.Iso8601Utils
import app.coords.TrackExtractor
import com.miberen.mapapp.model.TrackPoint
import com.miberen.mapapp.model.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

internal class CsvTrackExporter : ExportFormat() {

    /**
     * Falls back to "\n" when the system property is absent.
     */
    private val lineSeparator = System.getProperty("line.separator") ?: "\n"
    private val separator = ";"
    private val columns = ExportColumns.trackColumns

    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        // Each item must be a Track or the cast throws; a track whose extraction returns null adds
        // no points.
        val trackPoints = ArrayList<TrackPoint>()

        // Collect points
        items.forEach {
            (it as Track).let { track ->
                TrackExtractor.extractPoints(track)?.let { trackPoints.addAll(it) }
            }
        }

        // Write columns and points
        BufferedWriter(FileWriter(outFile)).use {
            // Columns
            columns.indices.forEach { index ->
                it.write(ExportColumns.columnTitle(ctx, columns[index]))
                // Every cell but the last is followed by the separator: with four columns a row
                // has three semicolons, then the line separator.
                it.write(if (index < columns.size - 1) separator else lineSeparator)
            }

            // Points
            trackPoints.forEach { trackPoint ->
                columns.indices.forEach { columnIndex ->
                    val cellValue = when (columns[columnIndex]) {
                        // A column kind without a branch here yields an empty cell, so the row
                        // keeps its width.
                        ExportColumns.Column.Latitude -> CoordFormat.formatCoordinate(trackPoint.latitude)
                        ExportColumns.Column.Longitude -> CoordFormat.formatCoordinate(trackPoint.longitude)
                        ExportColumns.Column.Altitude -> CoordFormat.formatAltitude(trackPoint.altitude)
                        ExportColumns.Column.Time -> Iso8601Utils.format(trackPoint.time)
                        else -> ""
                    }
                    it.write(cellValue)
                    it.write(if (columnIndex < columns.size - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }
}
