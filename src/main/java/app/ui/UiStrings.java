package app.ui;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class UiStrings {
    public static int disable_battery_optimization = R.string.disable_battery_optimization;
}
