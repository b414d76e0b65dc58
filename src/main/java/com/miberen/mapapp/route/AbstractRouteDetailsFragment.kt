package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.coords.UnitFormatter
import app.route.ui.RouteViewModel
import geo.Route

/**
 * Lists a detail of the selected calculated route (of the activity's [RouteViewModel]): the
 * length along the route of each of its kinds, e.g. each surface.
 */
abstract class AbstractRouteDetailsFragment : Fragment() {

    private val viewModel: RouteViewModel by activityViewModels()

    private var list: LinearLayout? = null

    /** The length (m) of each kind of the detail along [route], or null when not known. */
    protected abstract fun getDetails(route: Route): Map<String, Double>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val l = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        list = l
        updateDetails()
        return l
    }

    /** Shows the detail of the route selected now. */
    fun updateDetails() {
        val l = list ?: return
        l.removeAllViews()
        val details = viewModel.getRouteData().value?.let { getDetails(it) } ?: return
        for ((kind, length) in details) {
            l.addView(TextView(l.context).apply {
                text = "$kind: ${UnitFormatter.formatDistanceDefault(length, null).format(context)}"
            })
        }
    }
}
