package lib;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class LibStrings {
    public static int working_in_background = R.string.working_in_background;
    public static int routing = R.string.routing;
    public static int message_reached_goto_stop = R.string.message_reached_goto_stop;
}
