package app.coords

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * File system helpers.
 */
object StatFsHelper {

    /** The file behind a file: or content: uri, or null when it has none. */
    fun getLocalPath(ctx: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        return try {
            ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            null
        }
    }
}
