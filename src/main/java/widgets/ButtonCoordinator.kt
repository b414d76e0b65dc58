package widgets

import android.view.ViewGroup
import android.widget.Button

/**
 * Keeps a row of buttons in [container] (route types, route alternatives …): adds them, removes
 * them and enables or disables them together.
 */
class ButtonCoordinator(private val container: ViewGroup) {

    private val buttons = ArrayList<Button>()

    fun getContainer(): ViewGroup = container

    fun addButton(button: Button) {
        buttons.add(button)
        container.addView(button)
    }

    /** Removes all buttons. */
    fun clear() {
        for (b in buttons) container.removeView(b)
        buttons.clear()
    }

    fun setButtonsEnabled(enabled: Boolean) {
        for (b in buttons) b.isEnabled = enabled
    }
}
