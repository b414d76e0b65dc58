package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
    public static int magneticSensor = R.string.magneticSensor;
    public static int track = R.string.track;
    public static int route = R.string.route;
    public static int searchHistory = R.string.searchHistory;
    public static int waypoint = R.string.waypoint;
}
