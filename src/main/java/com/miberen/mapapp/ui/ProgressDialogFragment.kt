package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * A spinner that shows that work is under way; over the colour "bg_scrim" when the argument is
 * given. Added to a container it takes the container's place, shown as a dialog it is one.
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        arguments?.takeIf { it.containsKey("bg_scrim") }?.let { root.setBackgroundColor(it.getInt("bg_scrim")) }
        root.addView(ProgressBar(requireContext()), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }
}
