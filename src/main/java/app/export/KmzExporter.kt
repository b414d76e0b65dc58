package app.export

import android.content.Context
import java.io.File

/**
 * Base class for exporters for the KMZ format.
 *
 * @param kmlTrackWriter Exporter for the inner KML document.
 */
internal abstract class KmzExporter(private val kmlTrackWriter: ExportFormat) : ExportFormat() {

    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        KmlExtensions.writeKmz(ctx, outFile) { kmlFile -> kmlTrackWriter.export(ctx, kmlFile, items) }
        return outFile
    }
}
