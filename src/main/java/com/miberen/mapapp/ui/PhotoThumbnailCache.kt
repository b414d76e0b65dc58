package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.coords.BitmapCache
import app.coords.LogUtil
import app.coords.PlainTileDownloadTask
import data.WayPointManager
import com.miberen.mapapp.ThumbnailSize
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.HashSet

/**
 * Creates and caches image thumbnails of photos assigned to a way point.
 *
 * @param ctx A [Context].
 * @param listener A [ThumbnailCallback].
 */
class PhotoThumbnailCache(ctx: Context, val listener: ThumbnailCallback?) {

    /**
     * Called on the main thread after the bitmap is cached.
     */
    interface ThumbnailCallback {
        fun onThumbnailLoaded(id: Long, bm: Bitmap)
    }

    private val context = ctx.applicationContext
    private val cache = BitmapCache(ctx)
    private val loadingIds = HashSet<Long>()
    private val photoRepo = WayPointManager.getInstance(ctx)
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Drops all thumbnails; later binds rebuild them from the photo files.
     */
    fun clearCache() {
        cache.evictAll()
    }

    /**
     * Loads and caches a photo thumbnail for the given waypoint.
     *
     * @param wayPoint The [WayPoint].
     * @param imgView The [ImageView] to display the thumbnail.
     *
     * @return `true` if the given way point has a photo, `false` if not or the image is currently loading.
     */
    fun bindThumbnail(wayPoint: WayPoint, imgView: ImageView): Boolean {
        // While this id is loading, report no photo so no second load starts.
        if (loadingIds.contains(wayPoint.id)) {
            return false
        }

        var res = false

        val photos = photoRepo.getPhotos(wayPoint.id)
        if (photos.isNotEmpty()) {
            val photo = photos.first()
            val file = File(photo.path)
            LogUtil.log("${wayPoint.name} : containsPhoto $file")
            if (file.exists()) {
                (cache.get(wayPoint.id.toString()) ?: run {
                    imgView.tag = wayPoint.id
                    startThumbnailLoad(wayPoint.id, file)
                    // A cache miss returns false now; the listener is told once the bitmap exists.
                    null
                })?.let {
                    res = true
                    imgView.setImageBitmap(it)
                }
            }
        }

        return res
    }

    private fun startThumbnailLoad(id: Long, file: File) {
        // marked before launching, so a bind before the coroutine runs starts no second load
        synchronized(loadingIds) {
            loadingIds.add(id)
        }
        scope.launch {
            val bm = withContext(Dispatchers.IO) {
                PlainTileDownloadTask.createThumbnail(context, file, "thumb_wp_", ThumbnailSize.sizeFor(context))
            }
            // Cached before the callback, so a bind from inside onThumbnailLoaded already hits the
            // cache. A null result calls nothing, and the freed id lets the next bind retry.
            bm?.let {
                cache.put(id.toString(), it)
                listener?.onThumbnailLoaded(id, it)
            }
            synchronized(loadingIds) {
                loadingIds.remove(id)
            }
        }
    }
}
