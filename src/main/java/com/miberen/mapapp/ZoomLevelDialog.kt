/*
 * A dialog listing the options for the host activity's current tracking state. getZoomLevels reads
 * the state bits from TileMapActivity's tracking binder and turns them into a list of flag values.
 * ZoomLevelAdapter shows each value as an icon and a label. If the state has a flag in mask 384,
 * only that value is listed, with an OK button and a no-more-options note. Otherwise OK calls
 * applyZoomLevel on the activity.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.StringIds
import res.CommonStrings
import util.ActivityUtils
import app.coords.BitFlags
import app.coords.LogUtil

/**
 * Dialog listing the options offered for the current tracking state.
 */
class ZoomLevelDialog : DialogFragment() {

    /**
     * Set as a side effect of getZoomLevels, so onCreateDialog builds the adapter (which calls it)
     * before reading this flag.
     */
    private var singleOptionOnly = false

    private fun getZoomLevels(): ArrayList<Int> {
        val rv = ArrayList<Int>()

        try {
            // A missing binder gives state 0 and an empty list; a host that is not a
            // TileMapActivity makes the cast throw, which is caught below and also gives an empty
            // list.
            val trackingState = (activity as TileMapActivity?)?.getTrackingBinder()?.getStateValue() ?: 0

            if (BitFlags.hasFlagSet(trackingState, 384)) {
                // Adds only the bits of mask 384 (128 plus 256); for a state of 144, that is 128
                // plus 16, this adds 128.
                rv.add(trackingState and 384)
                singleOptionOnly = true // this state offers a single option only
            } else {
                // Each bit is listed on its own; a state of 4608, that is 512 plus 4096, gives the
                // list 512, 4096.
                if (BitFlags.hasFlagSet(trackingState, 512)) {
                    rv.add(512)
                }
                if (BitFlags.hasFlagSet(trackingState, 1024)) {
                    rv.add(1024)
                }
                if (BitFlags.hasFlagSet(trackingState, 4096)) {
                    rv.add(4096)
                }
                if (BitFlags.hasFlagSet(trackingState, 16)) {
                    rv.add(16)
                }
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        return rv
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val context = requireContext()
        val b = AlertDialog.Builder(context)
        val inflater = activity.layoutInflater
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        val v = inflater.inflate(R.layout.dlg_zoomlvl, null)
        b.setView(v)

        val lvZoomOptions = v.findViewById<ListView>(R.id.lv_zoom_options)
        lvZoomOptions.adapter = ZoomLevelAdapter(
                b.context, inflater,
                getZoomLevels())
        if (singleOptionOnly) {
            // With a single option, OK only dismisses the dialog.
            b.setPositiveButton(android.R.string.ok, null)
            v.findViewById<View>(R.id.txt_no_more_options).visibility = View.VISIBLE
        } else {
            b.setNegativeButton(getString(android.R.string.cancel), null)
            b.setPositiveButton(getString(R.string.ok)) { _, _ ->
                val activity: Activity = this.activity ?: return@setPositiveButton
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return@setPositiveButton
                }
                (activity as? TileMapActivity)?.applyZoomLevel()
            }
        }

        return b.create()
    }

    private class ZoomLevelAdapter(context: Context, private val inflater: LayoutInflater, items: ArrayList<Int>)
        : ArrayAdapter<Int>(context, -1, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call; convertView is not reused.
            val view = inflater.inflate(R.layout.list_item_zoom_option, parent, false)
            val imgLeft = view.findViewById<ImageView>(R.id.img_left)
            val txtName = view.findViewById<TextView>(R.id.txt_name)
            val item = getItem(position)
            when (item) {
                512, 1024 -> {
                    imgLeft.setImageResource(DrawableIds.ic_navigating)
                    txtName.setText(R.string.navigating)
                }
                128 -> {
                    imgLeft.setImageResource(DrawableIds.ic_recording)
                    txtName.setText(StringIds.recording)
                }
                4096 -> {
                    imgLeft.setImageResource(DrawableIds.ic_following)
                    txtName.setText(R.string.following)
                }
                256 -> {
                    imgLeft.setImageResource(DrawableIds.ic_paused)
                    txtName.setText(CommonStrings.paused)
                }
            }

            return view
        }
    }

    companion object {

        /**
         * Whether the given tracking state offers any option in this dialog.
         */
        fun isSupported(trackingState: Int): Boolean {
            // 5632 is 512 plus 1024 plus 4096, the three bits the else branch of getZoomLevels
            // checks besides 16.
            return (BitFlags.hasFlagSet(trackingState, 384)
                    || BitFlags.hasFlagSet(trackingState, 5632))
        }
    }

}
