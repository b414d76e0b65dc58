/*
 * Builds an AlertDialog that collects a track name, a free-text category, a description and an
 * optional folder id, then passes them to the hosting activity when it implements TrackSaveHost.
 * Save runs through saveTrack, which is reached either from the positive button or from the IME
 * Done action on the description field. The name is prefilled from the latest track timestamp. The
 * discard button can be hidden through the "hide_dscrd_bt" argument.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.ui.WayPointArrayAdapter
import res.CommonStrings
import app.routes.TrackManager
import app.coords.IntervalCodec
import app.coords.LogUtil
import app.coords.TimeFormatter

/**
 * A dialog to collect basic track data like name, category, description and an optional destination folder.
 */
class TrackSaveDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var nameEdit: EditText
    private lateinit var descEdit: EditText
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var actvFolder: AutoCompleteTextView
    private lateinit var folderGroup: View
    /**
     * Stays -1 unless the folder spinner reports a selection, so the host gets -1 when no folder
     * list was shown.
     */
    private var selectedFolderId = -1L

    /**
     * Get the default name for the track, created from the latest timestamp (if set) or the current timestamp.
     *
     * @param trackMan The track manager holding the track data.
     *
     * @return The default name based on the date/time
     */
    private fun defaultTrackName(trackMan: TrackManager): String {
        try {
            // Uses the MAX interval mode, so the name reflects the newest timestamp. A value of 0
            // or less, or any exception, falls back to the current time.
            val ts = trackMan.getTimestamp(IntervalCodec.Mode.MAX)
            if (ts > 0) {
                return TimeFormatter.formatTimestamp(ts)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        return TimeFormatter.formatTimestamp()
    }

    private fun saveTrack() {
        // Without a TrackSaveHost activity, nothing is saved and the dialog stays open, showing
        // only an error toast.
        if (activity is TrackSaveHost) {
            val name = nameEdit.text.toString()
            // The category is whatever text the AutoCompleteTextView holds, so it may be a new
            // value not in the suggestions.
            val category = actvFolder.text.toString()
            val desc = descEdit.text.toString()

            (activity as TrackSaveHost).onSaveTrack(
                name,
                category,
                desc,
                selectedFolderId
            )

            dialog?.dismiss()
        } else {
            Toast.makeText(activity, CommonStrings.error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val builder = AlertDialog.Builder(act)
        val inflater = act.layoutInflater
        val v = inflater.inflate(ResourceIdsA.trackSaveDialog, null)
        nameEdit = v.findViewById(ResourceIds.etName)
        actvFolder = v.findViewById(ResourceIds.actvCategory)
        descEdit = v.findViewById(ResourceIds.etDesc)
        descEdit.setOnEditorActionListener(this)

        val context = requireContext()

        val trMan = TrackManager.getInstance(context)

        // Existing activities only become suggestions; an empty list leaves the field as plain
        // text input.
        val categories = trMan.getActivities()
        if (categories.isNotEmpty()) {
            actvFolder.setAdapter(
                ArrayAdapter(
                    context,
                    android.R.layout.simple_dropdown_item_1line, categories
                )
            )
        }


        folderSpinner = v.findViewById(ResourceIds.spFolder)
        folderGroup = v.findViewById(ResourceIds.folderGroup)
        // The folder group is made visible only when there are folders to choose from.
        val folderList = MapItem.buildItemList(trMan)
        if (folderList.isNotEmpty()) {

            folderSpinner.adapter = WayPointArrayAdapter(
                context, folderList,
                android.R.layout.simple_spinner_item
            )
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the id the adapter reports for the chosen row, not the position.
                    selectedFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // left empty on purpose
                }
            }
            folderGroup.visibility = View.VISIBLE
        }

        val s = defaultTrackName(trMan)
        nameEdit.setText(s)
        // Selecting the whole prefilled name lets the first keystroke replace it.
        nameEdit.selectAll()
        nameEdit.requestFocus()

        builder.setView(v)

        builder.setPositiveButton(ResourceIdsF.save) { _, _ ->
            saveTrack()
        }

        val arguments: Bundle? = arguments
        // Without arguments the discard button is shown; it appears unless "hide_dscrd_bt" is
        // true.
        val showDiscardButton = if (arguments != null) {
            !arguments.getBoolean("hide_dscrd_bt", false)
        } else true

        if (showDiscardButton) {
            builder.setNegativeButton(ResourceIdsF.discard) { _, _ ->
                if (act is TrackSaveHost) {
                    act.onDiscardTrack()
                }
            }
        }

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done triggers a save; returning false for other actions leaves them to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            return true
        }
        return false
    }

    companion object
}
