package app.coords

import android.content.Context
import androidx.core.content.FileProvider
import com.miberen.mapapp.ExportShareHelper
import java.io.File

/**
 * App folders for files handed to other apps, and sharing such a file.
 */
object TiledMapLayerFactory {

    /** Authority of the app's FileProvider (AndroidManifest.xml, res/xml/export_paths.xml). */
    private const val AUTHORITY = "com.miberen.mapapp.fileprovider"

    /** The app's cache folder, for files written only to be shared. */
    fun cacheDir(ctx: Context): File = ctx.cacheDir

    /**
     * Opens the share chooser for [file] (through a content: uri of the app's FileProvider).
     *
     * @param mime The mime type, or null to take it from the file's extension.
     */
    fun shareFile(ctx: Context, file: File, mime: String?, title: String) {
        val uri = FileProvider.getUriForFile(ctx, AUTHORITY, file)
        ExportShareHelper.shareFileWithText(ctx, uri, title, null, null, mime ?: MimeTypeHelper.mimeTypeOf(file.path))
    }
}
