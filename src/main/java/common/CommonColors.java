package common;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonColors {
    public static int crosshair = R.color.crosshair;
    public static int marker = R.color.marker;
}
