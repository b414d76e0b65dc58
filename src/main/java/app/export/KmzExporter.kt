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
        // The inner KML is written as doc.kml in a temporary folder, then zipped into outFile.
        val dir = File.createTempFile("kmz", null, ctx.cacheDir).apply { delete(); mkdirs() }
        val kmlFile = File(dir, "doc.kml")
        try {
            kmlTrackWriter.export(ctx, kmlFile, items)
            KmlExtensions.zipToKmz(kmlFile, outFile)
        } finally {
            kmlFile.delete()
            dir.delete()
        }
        return outFile
    }
}
