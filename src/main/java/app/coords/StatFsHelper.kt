package app.coords

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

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

    /** Adds [file] to [zos] as an entry named after the file. */
    fun addToZip(zos: ZipOutputStream, file: File) {
        zos.putNextEntry(ZipEntry(file.name))
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }

    /**
     * Readies [dir]/[name] to be written: creates its folders and, when [keepExisting] is false,
     * deletes a file already there.
     */
    fun prepare(dir: File, name: String, keepExisting: Boolean): File {
        val file = File(dir, name)
        file.parentFile?.mkdirs()
        if (!keepExisting && file.exists()) file.delete()
        return file
    }
}
