package core;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CoreStrings {
    public static int waitfog_set_location_string = R.string.waitfog_set_location_string;
}
