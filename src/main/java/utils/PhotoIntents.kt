package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.coords.ErrorMessages
import app.coords.LogUtil
import app.coords.PlainTileDownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

/**
 * Photos of waypoints: picking one with the gallery app, copying it into the app, sharing it,
 * reading it, and the display options of a shown photo.
 */
object PhotoIntents {

    /** How a shown photo is displayed. */
    enum class PhotoOption(val label: String) {
        FIT("Fit"), FILL("Fill"), ROTATE("Rotate")
    }

    /** Told when a picked photo is copied: its content uri and file, or an error message. */
    interface ResultCallback {
        fun onFinish(result: Pair<Uri, File>?, errorMsg: String?)
    }

    /** The labels of the display options, in the order of [optionAt]. */
    fun optionLabels(): Array<String> = PhotoOption.values().map { it.label }.toTypedArray()

    fun optionAt(index: Int): PhotoOption = PhotoOption.values()[index]

    /** The folder of the picked photos' copies (may be cleared any time). */
    fun getPhotoCacheDir(ctx: Context): File = File(ctx.cacheDir, "photos").apply { mkdirs() }

    /**
     * Lets the user pick an image with the gallery app, its result going to [launcher]. Without
     * the permission to read images it is asked for first, under [requestCode].
     */
    fun startPhotoPicker(activity: Activity, requestCode: Int, launcher: ActivityResultLauncher<Intent>) {
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        launcher.launch(Intent.createChooser(intent, null))
    }

    /**
     * Copies the image picked (the uri of [data]) into [getPhotoCacheDir] and tells [callback] on
     * the main thread: the copy's content uri and file, or why it failed. [inBackground]: copy on
     * a background thread.
     */
    fun handlePickResult(activity: Activity, data: Intent?, callback: ResultCallback, inBackground: Boolean) {
        val uri = data?.data
        if (uri == null) {
            callback.onFinish(null, null)
            return
        }
        val ctx = activity.applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val result = if (inBackground) withContext(Dispatchers.IO) { copyPhoto(ctx, uri) } else copyPhoto(ctx, uri)
            callback.onFinish(result.first, result.second)
        }
    }

    private fun copyPhoto(ctx: Context, uri: Uri): Pair<Pair<Uri, File>?, String?> = try {
        val file = File(getPhotoCacheDir(ctx), "photo_${System.currentTimeMillis()}.jpg")
        val input = ctx.contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        Pair(Pair(PlainTileDownloadTask.fileUri(ctx, file), file), null)
    } catch (e: Exception) {
        LogUtil.logException(e)
        Pair(null, ErrorMessages.describeException(e))
    }

    /** Offers the photo at [uri] to other apps. */
    fun sharePhoto(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(intent, null))
    }

    /** The image at [uri], scaled down to about [maxSize] px on its longer side; null when unreadable. */
    fun loadBitmap(ctx: Context, uri: Uri, maxSize: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (e: Exception) {
        LogUtil.logException(e)
        null
    }
}
