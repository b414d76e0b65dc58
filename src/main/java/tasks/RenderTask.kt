package tasks

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders a bitmap off the main thread for an activity; the result arrives in [onBitmapRendered]
 * on the main thread while the activity lives.
 */
abstract class RenderTask(private val fragAct: FragmentActivity) {

    /** The bitmap rendered last; null before, or when rendering gave none. */
    var bitmap: Bitmap? = null
        private set

    /** Renders the bitmap; runs on a background thread. */
    protected abstract fun renderBitmap(): Bitmap?

    /** Keeps the rendered [bitmap]. */
    open fun onBitmapRendered(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    /** Starts rendering. */
    fun execute() {
        fragAct.lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) { renderBitmap() }
            onBitmapRendered(result)
        }
    }
}
