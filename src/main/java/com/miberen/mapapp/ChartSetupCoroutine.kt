/*
 * Sets up the chart fragment for the current interpolation result: a TimeInterpolator is built
 * over the map-only track ids and evaluated at 0 into the fragment's interpolationResult. For an
 * active track, the elevation, speed and accuracy series are created, or re-activated, depending
 * on the track's hidden, saved and locked flags. The interpolator is then applied, a label layer
 * is added at the result's geo point, and the time text is set.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.TrackInfo
import app.coords.PathDistanceInterpolator
import app.coords.TimeInterpolator

/**
 * Sets up the chart series, the map layer and the time text of the chart fragment.
 */
internal suspend fun setupCharts(
    fragment: ChartFragment,
    mapOnlyTrackIds: ArrayList<Long>,
    ctx: Context,
    trackInfo: TrackInfo,
) {
    // This evaluation runs before the max values, the geo point and the time are read from the
    // same interpolationResult further down.
    val shownTrackInterpolator = TimeInterpolator(mapOnlyTrackIds).apply {
        interpolateAt(0, fragment.interpolationResult)
    }

    if (trackInfo.isActive) {
        fragment.mapOverlay?.let { mapOverlay ->
            shownTrackInterpolator.listener = PathDistanceInterpolator.ElevationInterpolator(mapOverlay)
            // Each series is built once per fragment and later calls only set isActive again, so
            // the axis range from the first build is kept.
            if (fragment.elevationSeries == null) {
                fragment.elevationSeries = fragment.axisViewElevation.buildElevationAxis(
                    ctx,
                    0f,
                    fragment.interpolationResult.maxElevation.toFloat(),
                )
            } else {
                fragment.elevationSeries?.isActive = true
            }
        }

        // Speed is shown for any track that is not hidden, and also for a hidden track that is
        // saved or locked; accuracy below is shown only when the track is not hidden.
        if (!trackInfo.isHidden || trackInfo.isSaved || trackInfo.isLocked) {
            shownTrackInterpolator.enabled = true
            if (fragment.speedSeries == null) {
                fragment.speedSeries = fragment.axisViewSpeed.buildAxis(
                    ctx,
                    0f,
                    fragment.interpolationResult.maxSpeed.toFloat(),
                )
            } else {
                fragment.speedSeries?.isActive = true
            }
        }

        if (!trackInfo.isHidden) {
            shownTrackInterpolator.finished = true
            if (fragment.accSeries == null) {
                fragment.accSeries = fragment.axisViewAcc.buildAxis(
                    ctx,
                    0f,
                    fragment.interpolationResult.maxAccuracy,
                )
            } else {
                fragment.accSeries?.isActive = true
            }
        }
    }

    // This and the label setup also run for an inactive track, which gets no series but still gets
    // the interpolator, map label and time text.
    fragment.applyInterpolator(shownTrackInterpolator)

    val drawable = fragment.mapFrag.addLabelLayer(ctx, fragment.interpolationResult.getGeoPoint())
    drawable.isLabelEnabled = true
    fragment.mapLayer = drawable
    fragment.setTimeText(fragment.interpolationResult, fragment.dateUtils.format(fragment.interpolationResult.time))
}
