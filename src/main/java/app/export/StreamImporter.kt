package app.export

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * The base class to further specify file types to import data from.
 */
abstract class StreamImporter {
    /**
     * Called when a file is opened and shall be read.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    abstract fun readStream(ctx: Context, dCol: TrackListener,
                            stream: InputStream?, importListener: ImportListener?)

    /**
     * Called when an URI shall be handled.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    open fun importFromUri(ctx: Context, dCol: TrackListener, uri: Uri, importListener: ImportListener?) {
        val resolver: ContentResolver = ctx.contentResolver
        // openInputStream can return null, so readStream implementations must accept a null
        // stream.
        resolver.openInputStream(uri).use { stream ->
            // The stream is passed on unchanged; the subclass decides what a null stream means.
            readStream(ctx, dCol, stream, importListener)
        }
    }

    companion object
}
