/*
 * Shows a tutorial over the map screen. On creation it locks the screen orientation and stores the
 * tutorial version in the default preferences. Its view then collects hints for the toolbar's
 * navigation button, action menu items and overflow button, the map view and a closing message,
 * each with the view's rectangle in screen coordinates, and hands them to a TutorialView. When
 * that view reports it is finished, the fragment removes itself with a fade, and onDestroy unlocks
 * the orientation.
 */
package com.miberen.mapapp

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.TutorialView
import app.coords.ScreenUtils

class TutorialFragment : Fragment(), TutorialView.OnFinishListener {

    companion object {
        // version of the tutorial that is stored once it has been shown
        val version: Int
            get() = 2
    }

    private lateinit var tutView: TutorialView
    private lateinit var tvEnd: TextView

    private val hints = ArrayList<TutorialView.Hint>()
    /**
     * Reused by each getViewRect call.
     */
    private val screenLocation = IntArray(2)

    /**
     * The rectangle of v in screen coordinates: its on-screen top-left plus its width and height.
     */
    private fun getViewRect(v: View): RectF {
        v.getLocationOnScreen(screenLocation)
        return RectF(
            screenLocation[0].toFloat(),
            screenLocation[1].toFloat(),
            (screenLocation[0] + v.width).toFloat(),
            (screenLocation[1] + v.height).toFloat()
        )
    }

    private fun buildHints() {
        // Throws if the fragment is not attached; it is called from onCreateView.
        val act = activity!!

        // Returning here or below leaves hints empty, so the tutorial is not started.
        if (act.isFinishing) return

        if (act !is TileMapActivity) return

        val menuHintList = ArrayList<TutorialView.Hint>()

        hints.add(TutorialView.Hint(getString(ResourceIdsF.hintIntro)))

        var buttonHint: TutorialView.Hint? = null
        var overflowHint: TutorialView.Hint? = null

        // If the toolbar holds more than one ImageButton, the last one gets the button hint.
        for (i in 0 until act.toolbar.childCount) {
            val child = act.toolbar.getChildAt(i)
            if (child is ImageButton) {
                buttonHint = TutorialView.Hint(getString(ResourceIdsF.hintButton), getViewRect(child), 3)
            } else if (child is ActionMenuView) {
                for (pos in 0 until child.childCount) {
                    val menuItemView = child.getChildAt(pos)
                    val className = menuItemView::class.java.name
                    // The overflow button is told apart from menu items by its class name.
                    if (className.contains("Overflow")) {
                        overflowHint = TutorialView.Hint(getString(ResourceIdsF.hintOverflow), getViewRect(menuItemView), 3)
                    } else {
                        // Only the first five child positions get a hint; later items are skipped.
                        val resHintString = when (pos) {
                            0 -> ResourceIdsF.hintMenu0
                            1 -> ResourceIdsF.hintMenu1
                            2 -> ResourceIdsF.hintMenu2
                            3 -> ResourceIdsF.hintMenu3
                            4 -> ResourceIdsF.hintMenu4
                            else -> continue
                        }
                        val menuHint = TutorialView.Hint(getString(resHintString), getViewRect(menuItemView), 3)
                        menuHintList.add(menuHint)
                    }
                }
            }
        }

        // The order of hints is navigation button, menu items, overflow, map, closing message.
        if (buttonHint != null) hints.add(buttonHint)
        if (menuHintList.isNotEmpty()) {
            hints.addAll(menuHintList)
        }
        if (overflowHint != null) hints.add(overflowHint)

        hints.add(TutorialView.Hint(getString(ResourceIdsF.hintMap), getViewRect(act.mapView), 1))
        // The closing hint depends on whether the app is in offline mode.
        hints.add(TutorialView.Hint(getString(if (CacheDirProvider.isOfflineMode(act.application)) ResourceIdsF.hintOffline else ResourceIdsF.hintEnd)))
    }

    override fun onFinished() {
        // Removes this fragment with a fade once the last hint has been dismissed.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
            .remove(this)
            .commit()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locked until onDestroy; the hint rectangles are measured once, so a rotation would leave
        // them at the old positions.
        ScreenUtils.setOrientationLocked(activity, true)

        val prefsEditor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
        // Written as soon as the tutorial is created, before any hint is shown.
        prefsEditor.putInt("pres.tut.version", version)
        prefsEditor.apply()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(ResourceIdsA.tutorialLayout, container, false)
        tutView = v.findViewById(ResourceIds.tutorialView)
        tvEnd = v.findViewById(ResourceIds.endText)

        tvEnd.setText(ResourceIdsF.hintEnd)

        // Hints are built here, from the positions the host's views have at this moment.
        buildHints()

        if (hints.isNotEmpty()) {
            tutView.start(hints, TutorialView.DefaultHintStyle(requireContext()), this)
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()

        ScreenUtils.setOrientationLocked(activity, false)
    }
}
