/*
 * Public static fields, each starting as one R.color resource id, so code can name its colours
 * through this class. The fields are not final, so any code may assign one, and later readers then
 * get the new id.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class ColorIds {
    /**
     * Most fields have the same name as their colour resource; the three that differ are noted
     * below.
     */
    public static int labelBackground = R.color.labelBackground;
    public static int labelText = R.color.labelText;
    public static int trackedDevice = R.color.trackedDevice;
    public static int nodeLabelEnabled = R.color.nodeLabelEnabled;
    public static int nodeLabelDisabled = R.color.nodeLabelDisabled;
    public static int trackLine = R.color.trackLine;
    public static int trackDot = R.color.trackDot;
    public static int haloColor = R.color.haloColor;
    public static int strokeColor = R.color.strokeColor;
    public static int bubbleFill = R.color.bubbleFill;
    public static int bubbleText = R.color.bubbleText;
    public static int waypoint_bubble_stroke = R.color.waypoint_bubble_stroke;
    public static int waypoint_bubble_bg = R.color.waypoint_bubble_bg;
    public static int waypoint_bubble_text = R.color.waypoint_bubble_text;
    public static int graticule_label = R.color.graticule_label;
    public static int graticule_label_alt = R.color.graticule_label_alt;
    public static int graticule_label_halo = R.color.graticule_label_halo;
    public static int graticule_label_halo_alt = R.color.graticule_label_halo_alt;
    public static int graticule_line = R.color.graticule_line;
    public static int graticule_line_faded = R.color.graticule_line_faded;
    public static int graticule_grid = R.color.graticule_grid;
    public static int graticule_grid_faded = R.color.graticule_grid_faded;
    public static int iconSelected = R.color.iconSelected;
    /**
     * track1 to track4 are four separate fields, each with its own colour resource.
     */
    public static int track1 = R.color.track1;
    public static int track2 = R.color.track2;
    public static int track3 = R.color.track3;
    public static int track4 = R.color.track4;
    public static int route = R.color.route;
    public static int locationOverlay = R.color.locationOverlay;
    public static int liveTrack = R.color.liveTrack;
    public static int trackStyle = R.color.trackStyle;
    public static int location_line = R.color.location_line;
    public static int secondarySeedColor = R.color.secondarySeedColor;
    /**
     * elevationProfileLine and elevationProfileFill are two separate colours.
     */
    public static int elevationProfileLine = R.color.elevationProfileLine;
    public static int elevationProfileFill = R.color.elevationProfileFill;
    public static int routeSection = R.color.routeSection;
    public static int colorRemain = R.color.colorRemain;
    public static int tutorialOverlay = R.color.tutorialOverlay;
    public static int tutorialHintBackground = R.color.tutorialHintBackground;
    public static int tutorialHintText = R.color.tutorialHintText;
    /**
     * This name differs from its resource: the field holds the id of the colour route_text.
     */
    public static int COLOR_ROUTE_TEXT = R.color.route_text;
    /**
     * COLOR_A and COLOR_B hold the ids of the colours route_edit_a and route_edit_b, not resources
     * named after the fields.
     */
    public static int COLOR_A = R.color.route_edit_a;
    public static int COLOR_B = R.color.route_edit_b;
}
