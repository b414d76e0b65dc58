package navsups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.navigation.NavigationUpdateInfo

/**
 * The navigation panel over the map: the next instruction, the distance to it and the distance
 * left. While stopped ([stopNavSups]) it keeps the panel as it is; [resumeNavSups] shows the last
 * update again.
 */
class NavSupsFragment : Fragment() {

    private var tvInstruction: TextView? = null
    private var tvDistance: TextView? = null
    private var tvRemaining: TextView? = null

    private var stopped = false

    /** The texts of the last update: instruction, distance to it, distance left. */
    private var lastTexts: Array<String>? = null

    private val formatter = DistanceFormatter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_nav_sups, container, false)
        tvInstruction = v.findViewById(R.id.tv_nav_instruction)
        tvDistance = v.findViewById(R.id.tv_nav_distance)
        tvRemaining = v.findViewById(R.id.tv_nav_remaining)
        show()
        return v
    }

    override fun onDestroyView() {
        tvInstruction = null
        tvDistance = null
        tvRemaining = null
        super.onDestroyView()
    }

    /** Takes the navigation state at a new fix; on the main thread. */
    fun onNavigationUpdate(ctx: Context, info: NavigationUpdateInfo) {
        val next = info.getNextInstruction()
        lastTexts = arrayOf(
            next?.let { it.text ?: it.turnType.getLabel(ctx) } ?: "",
            if (next == null) "" else UnitFormatter.formatDistanceDefault(info.getDistanceToNextInstruction(), formatter).format(ctx),
            UnitFormatter.formatDistanceDefault(info.getRemainingDistance(), formatter).format(ctx)
        )
        if (!stopped) show()
    }

    /** Stops showing updates. */
    fun stopNavSups() {
        stopped = true
    }

    /** Shows updates again, starting with the last one. */
    fun resumeNavSups() {
        stopped = false
        show()
    }

    /** Forgets the last update, before the panel is removed. */
    fun releaseNavSups() {
        stopped = true
        lastTexts = null
    }

    private fun show() {
        val texts = lastTexts ?: return
        tvInstruction?.text = texts[0]
        tvDistance?.text = texts[1]
        tvRemaining?.text = texts[2]
    }
}
