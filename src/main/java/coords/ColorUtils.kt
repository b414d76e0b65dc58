package coords

import android.graphics.Color

/**
 * Colour helpers.
 */
object ColorUtils {

    /** [color] with its alpha replaced by [alpha] (opaque by default). */
    fun withAlpha(color: Int, alpha: Int = 255): Int =
        Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
}
