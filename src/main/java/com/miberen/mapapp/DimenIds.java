package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class DimenIds {
    public static int reference_screen_size = R.dimen.reference_screen_size;
    public static int lineWidth = R.dimen.lineWidth;
    public static int textSize = R.dimen.textSize;
    public static int labelTextSize = R.dimen.labelTextSize;
    public static int crosshair_gap = R.dimen.crosshair_gap;
    public static int crosshair_inner_gap = R.dimen.crosshair_inner_gap;
    public static int crosshair_line_length = R.dimen.crosshair_line_length;
    public static int smallGap = R.dimen.smallGap;
    public static int maxLabelWidth = R.dimen.maxLabelWidth;
    public static int labelOffset = R.dimen.labelOffset;
    public static int insetPadding = R.dimen.insetPadding;
    public static int nodeStrokeWidth = R.dimen.nodeStrokeWidth;
    public static int strokeWidth = R.dimen.strokeWidth;
    public static int cornerRadius = R.dimen.cornerRadius;
    public static int dashLength = R.dimen.dashLength;
    public static int labelPadding = R.dimen.labelPadding;
    public static int dotRadius = R.dimen.dotRadius;
    public static int trackIconSize = R.dimen.trackIconSize;
    public static int touchRadius = R.dimen.touchRadius;
    public static int arrowSize = R.dimen.arrowSize;
    public static int minWidth = R.dimen.minWidth;
    public static int bubble_padding = R.dimen.bubble_padding;
    public static int bubble_stroke_width = R.dimen.bubble_stroke_width;
    public static int label_text_size = R.dimen.label_text_size;
    public static int icon_size = R.dimen.icon_size;
    public static int min_touch_width = R.dimen.min_touch_width;
    public static int graticule_density = R.dimen.graticule_density;
    public static int graticule_line_width = R.dimen.graticule_line_width;
    public static int graticule_spacing = R.dimen.graticule_spacing;
    public static int grid_label_margin = R.dimen.grid_label_margin;
    public static int grid_label_min_x = R.dimen.grid_label_min_x;
    public static int grid_label_min_y = R.dimen.grid_label_min_y;
    public static int grid_label_offset = R.dimen.grid_label_offset;
    public static int grid_marker_radius_1 = R.dimen.grid_marker_radius_1;
    public static int grid_marker_radius_2 = R.dimen.grid_marker_radius_2;
    public static int grid_marker_radius_3 = R.dimen.grid_marker_radius_3;
    public static int grid_step = R.dimen.grid_step;
    public static int icon_label_gap = R.dimen.icon_label_gap;
    public static int icon_selection_width = R.dimen.icon_selection_width;
    public static int crosshairStroke = R.dimen.crosshairStroke;
    public static int crosshairSize = R.dimen.crosshairSize;
    public static int scaleBarInset = R.dimen.scaleBarInset;
    public static int scaleBarSize = R.dimen.scaleBarSize;
    public static int scaleBarStroke = R.dimen.scaleBarStroke;
    public static int markerSize = R.dimen.markerSize;
    public static int textSizeSmall = R.dimen.textSizeSmall;
    public static int route_point_radius = R.dimen.route_point_radius;
    public static int shadow_radius = R.dimen.shadow_radius;
    public static int shadow_dx = R.dimen.shadow_dx;
    public static int shadow_dy = R.dimen.shadow_dy;
    public static int dash_interval = R.dimen.dash_interval;
    public static int profileStrokeWidth = R.dimen.profileStrokeWidth;
    public static int spotPadding = R.dimen.spotPadding;
    public static int spotSize = R.dimen.spotSize;
    public static int spotTopOffset = R.dimen.spotTopOffset;
    public static int centerMarkerPadding = R.dimen.centerMarkerPadding;
    public static int centerMarkerTop = R.dimen.centerMarkerTop;
    public static int centerMarkerLeft = R.dimen.centerMarkerLeft;
    public static int LABEL_MAX_WIDTH = R.dimen.label_max_width;
    public static int TOUCH_SLOP = R.dimen.touch_slop;
}
