package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.coords.DialogHelper
import app.export.WayPointZipExporter
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import com.miberen.mapapp.R
import com.miberen.mapapp.model.WayPoint
import java.io.File

/**
 * The export dialog: shows what is exported, lets the user pick the format and file name and
 * whether to save the file to storage or share it, then runs the [ExportViewModel].
 *
 * Arguments: "dbItemType" (the [ExportViewModel.exportType]: 0 waypoints, as cached files,
 * 2 tracks, 3 routes, 10 JSON items, 11 KML items), "dbItemIDs" (the item ids), "tmpWPs"
 * (unsaved waypoints, exported from a cached waypoint file) and "export_only" (save to storage
 * rather than share).
 */
class ExportDialog : DialogFragment() {

    private lateinit var viewModel: ExportViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val args = requireArguments()
        viewModel = ViewModelProvider(this)[ExportViewModel::class.java]
        if (savedInstanceState == null) {
            viewModel.exportType = args.getInt("dbItemType", 0)
            viewModel.trackIds = args.getLongArray("dbItemIDs")
            viewModel.scopedStorage = args.getBoolean("export_only", false)
            @Suppress("DEPRECATION")
            args.getParcelableArrayList<WayPoint>("tmpWPs")?.let { wps ->
                val file = File(act.cacheDir, ExportShareHelper.withExtension("waypoints", ExportFormat.MIBEREN_WAYPOINT))
                WayPointZipExporter().export(act, file, wps)?.let { viewModel.cachedFiles.add(it) }
            }
        }

        val v = act.layoutInflater.inflate(R.layout.dlg_export, null)
        val summary = viewModel.getSummary(act)
        v.findViewById<TextView>(R.id.export_summary).text = summary
        val nameEdit = v.findViewById<EditText>(R.id.export_name)
        nameEdit.setText(summary)
        val formats = v.findViewById<RadioGroup>(R.id.export_formats)
        val toStorage = v.findViewById<CheckBox>(R.id.export_to_storage)
        toStorage.isChecked = viewModel.scopedStorage

        val dialog = AlertDialog.Builder(act)
            .setTitle(viewModel.getExportLabel(act))
            .setView(v)
            .setPositiveButton(R.string.exportStart) { _, _ ->
                val name = nameEdit.text.toString().trim().ifEmpty { summary }
                viewModel.export(act, name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        fillFormats(formats)
        toStorage.setOnCheckedChangeListener { _, checked ->
            viewModel.scopedStorage = checked
            dialog.setTitle(viewModel.getExportLabel(act))
            fillFormats(formats)
        }
        return dialog
    }

    /** One radio button per format the view model offers; the current format stays checked. */
    private fun fillFormats(group: RadioGroup) {
        group.setOnCheckedChangeListener(null)
        group.clearCheck()
        group.removeAllViews()
        val supported = viewModel.getSupportedFormats()
        if (viewModel.format !in supported && supported.isNotEmpty()) viewModel.format = supported[0]
        supported.forEachIndexed { i, f ->
            val rb = RadioButton(group.context)
            rb.id = i + 1
            rb.text = ExportShareHelper.formatLabel(group.context, f)
            group.addView(rb)
            if (f == viewModel.format) group.check(rb.id)
        }
        group.setOnCheckedChangeListener { _, checkedId -> viewModel.format = supported[checkedId - 1] }
    }

    companion object {
        /** Shows the dialog in [activity] for the items [ids] of [type] (see [ExportDialog]). */
        fun show(activity: FragmentActivity, type: Int, ids: LongArray) {
            val dlg = ExportDialog()
            dlg.arguments = Bundle().apply {
                putInt("dbItemType", type)
                putLongArray("dbItemIDs", ids)
            }
            DialogHelper.showDialogFragment(activity, dlg)
        }
    }
}
