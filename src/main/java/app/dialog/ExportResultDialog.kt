package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import app.coords.PlainTileDownloadTask
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.R
import java.io.File

/**
 * Tells where an export was saved and offers to open or share the file. Arguments: "furi" (the
 * file's Uri: a Downloads entry or a file: uri) and optionally "cPath" (the path of the file in
 * the app's storage).
 */
class ExportResultDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val uri = args.getParcelable<Uri>("furi")!!
        val path = args.getString("cPath") ?: uri.path ?: uri.toString()
        val ctx = requireContext()
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.exportSaved)
            .setMessage(path)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.open) { _, _ -> ExportShareHelper.openFile(ctx, shareableUri(uri)) }
            .setNegativeButton(R.string.share) { _, _ -> ExportShareHelper.shareFile(ctx, shareableUri(uri), getString(R.string.share)) }
            .create()
    }

    /** A file: uri is handed to other apps as a content: uri of the app's FileProvider. */
    private fun shareableUri(uri: Uri): Uri =
        if (uri.scheme == ContentResolver.SCHEME_FILE) PlainTileDownloadTask.fileUri(requireContext(), File(uri.path!!))
        else uri
}
