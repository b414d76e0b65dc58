package util

import android.content.Context
import java.io.File

/**
 * The app's folders for files it keeps for itself.
 */
object StorageUtil {

    /** The folder of the thumbnails (in the app's cache, so the system may clear it). */
    fun getThumbDir(ctx: Context): File = File(ctx.cacheDir, "thumbs")
}
