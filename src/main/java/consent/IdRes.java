/*
 * Keeps view id resource ids in static fields for lookups with findViewById.
 */
package consent;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class IdRes {
    public static int stateView = R.id.stateView;
    public static int locationView = R.id.locationView;
    public static int btnView = R.id.btnView;
}
