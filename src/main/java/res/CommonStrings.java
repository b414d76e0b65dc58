package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
    public static int magneticSensor = R.string.magneticSensor;
    public static int boundingBox = R.string.boundingBox;
}
