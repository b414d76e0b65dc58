package com.miberen.mapapp.lrt

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Shows the progress of the task with the id of the argument "task.id" (title "task.title",
 * message "task.msg", an indeterminate bar with "task.intermediate"); it goes away when the task
 * ends. A button labelled "action_bt_txt" (if given) hides it while the task goes on.
 */
class TaskProgressDialogFragment : DialogFragment(), TaskCallback.LongRunningTaskListener,
    LongRunningTaskRunner.LongRunningTaskListener {

    private lateinit var progressBar: ProgressBar
    private lateinit var msgView: TextView
    private var runner: LongRunningTaskRunner? = null

    private val taskId: String?
        get() = arguments?.getString("task.id")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val ctx = requireActivity()
        progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = args.getBoolean("task.intermediate", false)
        }
        msgView = TextView(ctx).apply { text = args.getString("task.msg") }
        val pad = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(msgView)
            addView(progressBar)
        }
        val builder = AlertDialog.Builder(ctx)
            .setTitle(args.getString("task.title"))
            .setView(content)
        args.getString("action_bt_txt")?.let { builder.setPositiveButton(it) { _, _ -> dismiss() } }
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        runner = LongRunningTaskRunner(requireActivity(), this, this)
    }

    override fun onPause() {
        super.onPause()
        runner?.unbind()
        runner = null
    }

    /** The task ended before the dialog could follow it. */
    override fun onNoTask() {
        dismissAllowingStateLoss()
    }

    override fun onTaskProgress(taskId: String, progress: Long, max: Long, msg: CharSequence?) {
        if (taskId != this.taskId) return
        progressBar.max = max.toInt()
        progressBar.progress = progress.toInt()
        msg?.let { msgView.text = it }
    }

    override fun onTaskFinished(taskId: String, msg: String, ok: Boolean) {
        if (taskId == this.taskId) dismissAllowingStateLoss()
    }
}
