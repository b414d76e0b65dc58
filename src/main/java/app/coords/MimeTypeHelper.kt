package app.coords

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale

/**
 * The mime type of files.
 */
object MimeTypeHelper {

    /** The mime type of the file at [path], from its extension; null when it is unknown. */
    fun mimeTypeOf(path: String): String? {
        val ext = FileUtils.fileExtension(path) ?: return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.ROOT))
    }

    /**
     * The mime type of [uri]: the one its content provider reports for a content: uri, else the
     * one of its path's extension; null when it is unknown.
     */
    fun mimeTypeOf(ctx: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) ctx.contentResolver.getType(uri)
        else uri.path?.let { mimeTypeOf(it) }
}
