package sharedres;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class ResDimens {
    public static int gotoLineWidth = R.dimen.gotoLineWidth;
}
