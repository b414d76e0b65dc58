package app.coords

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Image files: content uris for them (through the app's FileProvider), a viewer, and thumbnails.
 */
object PlainTileDownloadTask {

    /** A content uri that other apps may be granted to read [file] through (see res/xml/file_paths). */
    fun fileUri(ctx: Context, file: File): Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)

    /** Opens the image at [uri] in an image viewer; a toast when there is none. */
    fun openImage(ctx: Context, uri: Uri) {
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, "image/*")
        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            ctx.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorMessages.describeException(e), Toast.LENGTH_LONG).show()
            LogUtil.logException(e)
        }
    }

    /**
     * The image [file] scaled to at most [size] px on its longer side, kept as a JPEG named
     * [prefix]… in the cache folder and read from there while it is newer than the image; null
     * when the file is missing or not an image.
     */
    fun createThumbnail(ctx: Context, file: File, prefix: String, size: Int): Bitmap? {
        if (!file.isFile) return null
        val key = synchronized(Md5Hasher) { Md5Hasher.md5(file.absolutePath) }
        val thumbFile = File(File(ctx.cacheDir, "thumbs"), "$prefix${key}_$size.jpg")
        if (thumbFile.isFile && thumbFile.lastModified() >= file.lastModified()) {
            BitmapFactory.decodeFile(thumbFile.path)?.let { return it }
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val longer = max(bounds.outWidth, bounds.outHeight)
        if (longer <= 0) return null
        // the largest power of two that still leaves at least size px
        var sample = 1
        while (longer / (sample * 2) >= size) sample *= 2
        val src = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = size.toFloat() / max(src.width, src.height)
        val thumb = if (scale < 1f) {
            Bitmap.createScaledBitmap(src, max(1, (src.width * scale).roundToInt()), max(1, (src.height * scale).roundToInt()), true)
        } else src

        try {
            thumbFile.parentFile?.mkdirs()
            FileOutputStream(thumbFile).use { thumb.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        } catch (e: IOException) {
            LogUtil.logException(e)
        }
        return thumb
    }
}
