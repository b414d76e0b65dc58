package app.coords

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils

/**
 * Shows and hides views with a fade.
 */
object VisibilityHelper {

    /** Fades [view] in, if it is not visible yet. */
    fun show(ctx: Context, view: View) {
        if (view.visibility == View.VISIBLE) return
        view.visibility = View.VISIBLE
        view.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in))
    }

    /** Fades [view] out and removes it from the layout ([View.GONE]), if it is visible. */
    fun hide(ctx: Context, view: View) {
        if (view.visibility != View.VISIBLE) return
        // The parent still draws a view that goes while an animation runs, so the fade is seen.
        view.startAnimation(AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out))
        view.visibility = View.GONE
    }
}
