package app.feature.info

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.coords.LogUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingConnection
import com.miberen.mapapp.TrackingService
import geo.AltitudePoint

/**
 * Base of the map's bottom sheets: a fragment shown in the map screen's bottom_sheet_container
 * (a [BottomSheetBehavior] view) that shows one feature of type [T].
 */
abstract class FeatureInfoSheet<T> : Fragment(), TrackingConnection.ServiceListener {

    /** Whether the sheet first shows collapsed to its peek height rather than expanded. */
    open val peekEnabled: Boolean = false

    /** Shows [featureInfo] in the sheet. */
    abstract fun showFeatureInfo(ctx: Context, featureInfo: T)

    /** The height of the part shown while collapsed. */
    abstract fun getPeekHeight(ctx: Context): Int

    /** Brings the goto button in line with the tracking service's navigation state. */
    open fun updateGotoButton() {}

    /** Resets what the sheet changed on the map (zoom, overlays) when it goes. */
    open fun applyDefaultZoom() {}

    /** The back key while the sheet is shown. */
    open fun onNavigateBack() {
        dismissSheet()
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSheetBehavior()?.let { behavior ->
            behavior.isHideable = true
            behavior.peekHeight = getPeekHeight(view.context)
            behavior.state = if (peekEnabled) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
            behavior.addBottomSheetCallback(swipedAway)
        }
    }

    /** A sheet swiped away closes as its buttons close it. */
    private val swipedAway = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded && !isRemoving) dismissSheet()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onDestroyView() {
        getSheetBehavior()?.removeBottomSheetCallback(swipedAway)
        super.onDestroyView()
    }

    /** The tracking service is bound: the goto button can show its state. */
    override fun onServiceReady(service: TrackingService.TrackingBinder) {
        if (isAdded) updateGotoButton()
    }

    /** The map screen's tracking service binder; null while unbound or off the map screen. */
    fun getTrackingBinder(): TrackingService.TrackingBinder? = (activity as? TileMapActivity)?.getTrackingBinder()

    /** The behaviour of the container the sheet is shown in, if it has one. */
    fun getSheetBehavior(): BottomSheetBehavior<*>? {
        val container = activity?.findViewById<View>(R.id.bottom_sheet_container) ?: return null
        return try {
            BottomSheetBehavior.from(container)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Lays the sheet out again after its content changed: new peek height, shown again. */
    fun refreshSheet() {
        val ctx = context ?: return
        getSheetBehavior()?.let { behavior ->
            behavior.peekHeight = getPeekHeight(ctx)
            if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        view?.requestLayout()
    }

    /** Whether the sheet may be expanded beyond its peek height. */
    open fun allowsExpansion(): Boolean = false

    /** Brings the sheet down to its peek height. */
    fun collapseSheet() {
        getSheetBehavior()?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /** Takes the feature's marks off the map overlays. */
    open fun clearFeatureOverlay() {}

    /**
     * The sheet goes (closed or replaced by another one): undo what it changed on the map; the
     * waypoint it showed is no longer the selected one, so a tap on it opens its sheet again.
     */
    open fun onSheetHidden() {
        applyDefaultZoom()
        (activity as? TileMapActivity)?.let { it.tapController.selectedWayPoint = null }
    }

    /** Closes the sheet: it goes from the map screen and what it changed on the map is undone. */
    fun dismissSheet() {
        onSheetHidden()
        getSheetBehavior()?.state = BottomSheetBehavior.STATE_HIDDEN
        if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /**
     * Shows [point] in the coordinate formats that plugins add (the intent targets that are
     * [CoordinateFormatter]s) in [tv], one a line; hidden when there is none. The plugins
     * format from the point alone, online or not ([online]).
     */
    fun showPluginCoords(ctx: Context, point: AltitudePoint, tv: TextView, online: Boolean) {
        val lines = try {
            IntentTargetResolver[ctx].loadTargets(ctx).targets
                .filter { CoordinateFormatter::class.java.isAssignableFrom(it) }
                .map { IntentTargetResolver[ctx].createInstance(it) as CoordinateFormatter }
                .map { "${it.getLabel(ctx)}: ${it.formatPoint(point)}" }
        } catch (e: Exception) {
            LogUtil.logException(e)
            emptyList()
        }
        tv.text = lines.joinToString("\n")
        tv.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
    }
}
