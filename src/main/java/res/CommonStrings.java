/*
 * Collects string resource ids of the app's R class in public static fields, one field per string.
 * Each value is only an id; the text comes from passing it to a Context's getString, which returns
 * the text for the current locale. The class is abstract and has no instance members, so it serves
 * only as a namespace for these ids.
 */
package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
    /**
     * Java initialises these fields when the class is first used; because they are not final, a
     * read returns whatever was last assigned, which starts out as the R constant.
     */
    public static int magneticSensor = R.string.magneticSensor;
    public static int unknownLabel = R.string.unknownLabel;
    public static int crsLabel = R.string.crsLabel;
    public static int proceed = R.string.proceed;
    public static int later = R.string.later;
    public static int checkNow = R.string.checkNow;
    public static int billing_error = R.string.billing_error;
    public static int boundingBox = R.string.boundingBox;
    public static int track = R.string.track;
    public static int route = R.string.route;
    public static int searchHistory = R.string.searchHistory;
    public static int waypoint = R.string.waypoint;
    public static int name = R.string.name;
    public static int description = R.string.description;
    public static int latitude = R.string.latitude;
    public static int longitude = R.string.longitude;
    public static int altitude = R.string.altitude;
    public static int time = R.string.time;
    public static int unsupported_format = R.string.unsupported_format;
    public static int cachedFilesLabel = R.string.cachedFilesLabel;
    public static int noItems = R.string.noItems;
    public static int tracksLabel = R.string.tracksLabel;
    public static int routesLabel = R.string.routesLabel;
    public static int unnamedOverlay = R.string.unnamedOverlay;
    public static int myLocation = R.string.myLocation;
    public static int remove = R.string.remove;
    public static int task_status_restarting = R.string.task_status_restarting;
    public static int stringIdStarting = R.string.stringIdStarting;
    public static int download = R.string.download;
    public static int msg_smth_went_wrong = R.string.msg_smth_went_wrong;
    public static int msg_confirm_cancel = R.string.msg_confirm_cancel;
    public static int paused = R.string.paused;
    public static int error = R.string.error;
    public static int copy = R.string.copy;
    public static int elevation = R.string.elevation;
    public static int nav_item_14 = R.string.nav_item_14;
    public static int cannotSaveRoute = R.string.cannotSaveRoute;
    public static int hintFirst = R.string.hintFirst;
    public static int distance_x = R.string.distance_x;
    public static int not_available = R.string.not_available;
    public static int pinnedLabel = R.string.pinnedLabel;
    public static int unpinnedLabel = R.string.unpinnedLabel;
    /**
     * These fields are not compile-time constants, so they cannot serve as case labels in a Java
     * switch statement.
     */
    public static int details = R.string.details;
}
