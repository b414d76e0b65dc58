/*
 * Polls Downloader on the main thread every 250 ms for the State of the request stored under
 * "arequest" in its arguments, and shows the percentage and the bytes loaded. Polling runs only
 * between onResume and onPause, so a hidden dialog does no work and shows the current state when
 * it returns. onCreateDialog builds the views before the first poll touches them.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.coords.UnitFormatter
import com.miberen.mapapp.R

/**
 * Shows the progress of the download "arequest" ([ARequest]) of [Downloader]. When it is over the
 * dialog goes, and with "finish_act_on_dl_finish" its activity too; a failed download shows its
 * error.
 */
class DownloadDialogFragment : DialogFragment() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var progressBar: ProgressBar
    private lateinit var msgView: TextView

    @Suppress("DEPRECATION")
    private val request: ARequest
        get() = requireArguments().getParcelable("arequest")!!

    private val poll = object : Runnable {
        override fun run() {
            // Polling stops for good when this Downloader never queued the request.
            val state = Downloader.getInstance(requireContext()).getState(request) ?: return
            if (state.isFinished) {
                onFinished(state.error)
                return
            }
            // A total of zero or below (unknown length) gives a moving bar instead of a
            // percentage.
            progressBar.isIndeterminate = state.total <= 0
            // Computed in Long before narrowing: 512 of 2048 bytes gives 25.
            if (state.total > 0) progressBar.progress = (state.bytes * 100 / state.total).toInt()
            msgView.text = UnitFormatter.formatBytesText(requireContext(), state.bytes)
            // Reposts itself; onPause removes the pending run.
            handler.postDelayed(this, 250)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        msgView = TextView(ctx)
        val pad = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(msgView)
            addView(progressBar)
        }
        return AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.downloading_x, request.name))
            .setView(content)
            .create()
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(poll)
    }

    private fun onFinished(error: String?) {
        if (error != null) {
            progressBar.visibility = android.view.View.GONE
            msgView.text = error
            // The error stays on screen until the user cancels the dialog.
            isCancelable = true
        } else {
            // Dismisses without throwing if the activity has already saved its state.
            dismissAllowingStateLoss()
            if (requireArguments().getBoolean("finish_act_on_dl_finish")) activity?.finish()
        }
    }
}
