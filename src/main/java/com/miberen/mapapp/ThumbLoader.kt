package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.coords.BitmapCache
import app.coords.LogUtil
import app.coords.TileDownloadCallbacks
import com.miberen.mapapp.model.AGeoPoint
import util.StorageUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Thumbnails of cached maps: the cached tile of a layer around a point, as
 * [ThumbRenderer] makes it. They are kept in memory and as files "thumb_map_…" in
 * [StorageUtil.getThumbDir]; one that is not at hand is made in the background, and then
 * [onLoaded] is told (ok, and the list position the thumbnail was asked for).
 */
class ThumbLoader(ctx: Context, private val onLoaded: (Boolean, Int) -> Unit) {

    private val appContext = ctx.applicationContext
    private val memory = BitmapCache(appContext)
    private val pending = HashSet<String>()
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The thumbnail of [layer] at [point] and [zoom] if it is at hand; else null, and it is made
     * for [imageView] (which shows it once made, while it still shows [pos]).
     */
    fun loadThumb(
        ctx: Context, layer: TiledMapLayer, point: AGeoPoint, zoom: Int, imageView: ImageView, pos: Int,
        shape: ThumbRenderer.Shape, sizePx: Int
    ): Bitmap? {
        val tile = LongArray(2)
        TileDownloadCallbacks.WebMercator.projectToTile(point.latitude, point.longitude, zoom, tile)
        val (x, y) = tile
        val key = "thumb_map_${layer.cacheName.replace('/', '_')}_${zoom}_${x}_${y}_${shape}_$sizePx.png"
        memory[key]?.let { return it }
        imageView.tag = key
        synchronized(pending) { if (!pending.add(key)) return null }
        val tileFile = File(CacheDirProvider.getCacheRoot(ctx), layer.getTilePath(x, y, zoom))
        executor.execute {
            val bmp = load(File(StorageUtil.getThumbDir(appContext), key), tileFile, shape, sizePx)
            handler.post {
                synchronized(pending) { pending.remove(key) }
                if (bmp != null) {
                    memory.put(key, bmp)
                    if (imageView.tag == key) imageView.setImageBitmap(bmp)
                }
                onLoaded(bmp != null, pos)
            }
        }
        return null
    }

    /** The thumbnail from its file, else made from [tileFile] and kept as [thumbFile]. */
    private fun load(thumbFile: File, tileFile: File, shape: ThumbRenderer.Shape, sizePx: Int): Bitmap? {
        BitmapFactory.decodeFile(thumbFile.path)?.let { return it }
        val tile = BitmapFactory.decodeFile(tileFile.path) ?: return null
        val thumb = ThumbRenderer.render(tile, shape, sizePx)
        try {
            thumbFile.parentFile?.mkdirs()
            FileOutputStream(thumbFile).use { thumb.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            LogUtil.logException(e)
        }
        return thumb
    }
}
