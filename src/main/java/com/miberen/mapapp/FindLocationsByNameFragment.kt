/*
 * Builds a search screen in code: a single-line text field above a plain list. The keyboard's
 * search action sends the entered text to SearchManager for the area the map currently shows, runs
 * the search off the main thread, then fills the list with the result titles of all categories.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.routes.SearchManager
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds locations by their name: the places of all search providers for the entered text, in the
 * area of the map shown.
 */
class FindLocationsByNameFragment : Fragment() {

    /**
     * One adapter is shared by the search action and the list, so each search refills the same
     * list in place.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1)
        val input = EditText(ctx).apply {
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        // Returning true for every action id and key event consumes the action, so the keyboard
        // does not also handle it.
        input.setOnEditorActionListener { v, _, _ ->
            search(v.text.toString(), adapter)
            true
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(input)
            addView(ListView(ctx).apply { this.adapter = adapter })
        }
    }

    /**
     * Blank text is ignored. The bounding box is read on the main thread before the coroutine
     * starts; if the host is not a MapActivity, or it gives no box, the whole world is searched.
     */
    private fun search(term: String, adapter: ArrayAdapter<String>) {
        if (term.isBlank()) return
        val ctx = requireContext().applicationContext
        val bbox = (activity as? MapActivity)?.mapView?.fillBoundingBox(BBox84()) ?: BBox84.WORLD
        // The view's lifecycle scope cancels the search when the view is destroyed, and the
        // adapter is only changed on the main thread once withContext returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) { SearchManager.getInstance(ctx).search(ctx, term, bbox, null) }
            adapter.clear()
            // Old titles are cleared first, so an empty result leaves the list empty; titles keep
            // the order of their categories and results.
            adapter.addAll(found.flatMap { cat -> cat.results.map { it.title } })
        }
    }
}
