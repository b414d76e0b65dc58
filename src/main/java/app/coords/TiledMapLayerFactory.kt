package app.coords

import android.content.Context
import com.miberen.mapapp.ExportShareHelper
import java.io.File

/**
 * The app's folders for files it makes, and sharing them with other apps.
 */
object TiledMapLayerFactory {

    /** The folder for files made to be shared (exports). */
    fun cacheDir(ctx: Context): File = ctx.cacheDir

    /** The app's own data folder: in its external files when there are some, else internal. */
    fun getDataDir(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /**
     * Shares [file] with an app the user picks from a chooser titled [title], through a content
     * uri; a null [mime] is taken from the file name.
     */
    fun shareFile(ctx: Context, file: File, mime: String?, title: String) {
        val uri = PlainTileDownloadTask.fileUri(ctx, file)
        ExportShareHelper.shareFileWithText(ctx, uri, title, null, null, mime ?: MimeTypeHelper.mimeTypeOf(ctx, uri))
    }
}
