package app.coords

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmaps by key, the least recently used dropped first, within an eighth of the app's memory
 * class.
 */
class BitmapCache(ctx: Context) : LruCache<String, Bitmap>(maxBytes(ctx)) {

    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    private companion object {
        fun maxBytes(ctx: Context): Int {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return am.memoryClass * 1024 * 1024 / 8
        }
    }
}
