package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
    public static int magneticSensor = R.string.magneticSensor;
    public static int unknownLabel = R.string.unknownLabel;
    public static int crsLabel = R.string.crsLabel;
}
