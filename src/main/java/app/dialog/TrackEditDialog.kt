/*
 * Edits a stored track's name, activity and description in an alert, then writes them back through
 * TrackManager. onCreate loads the track from the "track_id" argument along with an optional focus
 * choice. onCreateDialog fills three fields from it, attaches itself as text watcher and IME
 * action listener, and offers known activities as suggestions. The save button starts disabled on
 * show and is enabled by the first text change. Saving happens from that button or the Done key,
 * and also reports the new values to the target fragment.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.routes.TrackManager
import com.miberen.mapapp.AppStrings
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.model.TrackInfo

class TrackEditDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {
    private lateinit var trackManager: TrackManager
    private var track: TrackInfo? = null
    private lateinit var nameEditText: EditText
    private lateinit var activityEditText: AutoCompleteTextView
    private lateinit var descEditText: EditText
    private lateinit var saveButton: Button
    /**
     * Chooses which field gets focus when the alert is shown: 0 selects the name, 1 focuses the
     * description, 2 focuses the activity; any other value leaves focus alone.
     */
    private var focusTarget: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackManager = TrackManager.getInstance(requireContext())

        val arguments = arguments
        // With no arguments at all, track stays null and saving only closes the alert.
        if (arguments != null) {
            if (arguments.containsKey("track_id")) {
                track = trackManager.getTrackInfo(arguments.getLong("track_id"))
            } else {
                // Arguments that are present but lack "track_id" are rejected outright.
                throw IllegalStateException("Missing arguments!")
            }
            if (arguments.containsKey("fcsd")) {
                focusTarget = arguments.getInt("fcsd")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val dlgBuilder = AlertDialog.Builder(act)

        val inflater = act.layoutInflater
        val view = inflater.inflate(LayoutIds.dlgTrackEdit, null)
        nameEditText = view.findViewById(ResourceIds.etTrackName)
        activityEditText = view.findViewById(ResourceIds.etTrackActivity)
        descEditText = view.findViewById(ResourceIds.etTrackDesc)

        // The activity field shows track.description and the description field shows track.color;
        // saveTrack writes them back to the same properties.
        nameEditText.setText(track?.name)
        activityEditText.setText(track?.description)
        descEditText.setText(track?.color)

        nameEditText.addTextChangedListener(this)
        activityEditText.addTextChangedListener(this)
        descEditText.addTextChangedListener(this)

        descEditText.setOnEditorActionListener(this)

        val adapterItems = trackManager.getActivities()
        // With no stored activities, the field gets no adapter, so no suggestions drop down.
        if (adapterItems.isNotEmpty()) {
            val adapter = ArrayAdapter(requireContext(), LayoutIds.dropdownItem, adapterItems)
            activityEditText.setAdapter(adapter)
        }

        dlgBuilder.setView(view)

        dlgBuilder.setPositiveButton(AppStrings.save) { _: DialogInterface, _: Int ->
            saveTrack()
        }

        val dlg = dlgBuilder.create()
        // The button exists only once the alert is shown, so it is fetched and disabled here; an
        // unchanged track can't be saved until some field is edited.
        dlg.setOnShowListener { dialog: DialogInterface? ->
            saveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.isEnabled = false
            when (focusTarget) {
                0 -> nameEditText.selectAll()
                1 -> {
                    descEditText.selectAll()
                    descEditText.requestFocus()
                }
                2 -> {
                    activityEditText.selectAll()
                    activityEditText.requestFocus()
                }
            }
        }

        return dlg
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Text restored before the show listener ran is ignored, since `saveButton` is not set yet.
        if (::saveButton.isInitialized) {
            saveButton.isEnabled = true
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action on the description field saves; other actions return false so the
        // default handling still runs.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            true
        } else false
    }

    private fun saveTrack() {
        val track = track
        if (track != null) {
            val name = nameEditText.text.toString().trim()
            track.name = name

            val desc = descEditText.text.toString().trim()
            track.color = desc

            val activity = activityEditText.text.toString().trim()
            track.description = activity

            trackManager.updateTrack(track)
            Toast.makeText(getActivity(), AppStrings.changesSaved, Toast.LENGTH_SHORT).show()

            // Result extras carry the trimmed values. For example, a name typed as "  Hike " is
            // both stored and sent as "Hike".
            val target = targetFragment
            target?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().apply {
                putExtra("name", name)
                putExtra("desc", desc)
                putExtra("activity", activity)
            })
        }

        // Closes the alert on the Done-key path too, where no button click would close it.
        dialog?.dismiss()
    }
}
