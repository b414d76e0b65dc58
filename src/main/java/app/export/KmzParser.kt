package app.export

import android.content.Context
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a KMZ: the first .kml entry of the zip, with [KmlParser].
 */
internal class KmzParser : StreamImporter() {

    override fun readStream(ctx: Context, dCol: TrackListener, stream: InputStream?, importListener: ImportListener?) {
        if (stream == null) return
        ZipInputStream(stream).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: throw IOException("No KML document in the KMZ file")
                if (!entry.isDirectory && entry.name.endsWith(".kml", ignoreCase = true)) {
                    // The parser closes what it reads; the zip is closed here.
                    KmlParser().readStream(ctx, dCol, object : FilterInputStream(zip) {
                        override fun close() {}
                    }, importListener)
                    return
                }
            }
        }
    }
}
