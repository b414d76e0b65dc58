package infosheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.feature.info.FeatureInfoSheet
import com.miberen.mapapp.R

/**
 * The layout the small map sheets share (info_sheet): a title, details, one optional action
 * button and a close button. The feature of [initialInfo] is shown once the views exist.
 */
abstract class InfoSheetFragment<T> : FeatureInfoSheet<T>() {

    protected lateinit var tvTitle: TextView
    protected lateinit var tvDetails: TextView
    /** Hidden until a sheet gives it a text and a click listener. */
    protected lateinit var btAction: Button
    private lateinit var containerPeek: View

    /** The feature given before the sheet was added (set or in the arguments); null when none. */
    protected abstract val initialInfo: T?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.info_sheet, container, false)
        containerPeek = v.findViewById(R.id.info_peek)
        tvTitle = v.findViewById(R.id.info_title)
        tvDetails = v.findViewById(R.id.info_details)
        btAction = v.findViewById(R.id.info_action)
        v.findViewById<Button>(R.id.info_close).setOnClickListener { dismissSheet() }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialInfo?.let { showFeatureInfo(view.context, it) }
    }

    /**
     * Before layout, measuredHeight is not reliable, so a fixed minimum is used instead.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight + resources.getDimensionPixelSize(R.dimen.overlay_header_height)
        } else {
            resources.getDimensionPixelSize(R.dimen.min_peek_height)
        }
    }

    /** Shows [text] on the action button, which runs [action] when clicked. */
    protected fun showAction(text: Int, action: () -> Unit) {
        btAction.setText(text)
        btAction.setOnClickListener { action() }
        btAction.visibility = View.VISIBLE
    }

    /** The new content is laid out first (100 ms), then the sheet takes its new peek height. */
    protected fun contentChanged() {
        containerPeek.postDelayed({ refreshSheet() }, 100L)
    }
}
