/*
 * Gathers layout resource ids into static int fields that other code reads instead of naming
 * R.layout directly. The fields are not final, so any of them can be replaced at run time before
 * its layout is inflated.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class LayoutIds {
    /**
     * Values are copied from R when the class is first initialised; reassigning a field affects
     * only later reads, never views already inflated from the old id.
     */
    public static int searchResultChild = R.layout.search_result_child;
    public static int searchResultGroup = R.layout.search_result_group;
    public static int searchSuggestionItem = R.layout.search_suggestion_item;
    public static int dlg_expandable_listview = R.layout.dlg_expandable_listview;
    public static int expandable_list_child = R.layout.expandable_list_child;
    public static int expandable_list_child_multiselect = R.layout.expandable_list_child_multiselect;
    public static int expandable_list_group = R.layout.expandable_list_group;
    public static int routePointList = R.layout.route_point_list;
    public static int routePointListItem = R.layout.route_point_list_item;
    /**
     * Several field names differ from their resource names; this one holds cache_map_bbox and
     * wayPointListItem holds waypoint_row, so search for usages by field name.
     */
    public static int layoutIdCacheMapBBox = R.layout.cache_map_bbox;
    public static int trackRowLayout = R.layout.track_row;
    public static int wayPointListItem = R.layout.waypoint_row;
    public static int dlgTextInput = R.layout.dlg_text_input;
    public static int routePlannerFragment = R.layout.route_planner_fragment;
    public static int navigation_drawer = R.layout.navigation_drawer;
    public static int nav_drawer_entry = R.layout.nav_drawer_entry;
    public static int nav_drawer_separator = R.layout.nav_drawer_separator;
    public static int zoomControlsNormal = R.layout.zoom_controls_normal;
    public static int zoomControlsLarge = R.layout.zoom_controls_large;
    public static int dlgTrackEdit = R.layout.dlg_track_edit;
    public static int dropdownItem = R.layout.dropdown_item;
    public static int activity_image_scale = R.layout.activity_image_scale;
    public static int editRouteActionMode = R.layout.edit_route_action_mode;
    public static int editRouteBottomSheet = R.layout.edit_route_bottom_sheet;
    public static int measureActionLayout = R.layout.measure_action;
    public static int cursorsLayout = R.layout.measure_cursors;
    /**
     * Holds search_result_sheet, a layout distinct from the searchResultChild and
     * searchResultGroup row layouts above.
     */
    public static int layoutSearchResult = R.layout.search_result_sheet;
}
