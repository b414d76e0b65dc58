package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class BaseDimens {
    public static int strokeWidth = R.dimen.strokeWidth;
}
