package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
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
}
