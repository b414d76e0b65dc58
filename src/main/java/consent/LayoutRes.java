package consent;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class LayoutRes {
    public static int activity_gdpr = R.layout.activity_gdpr;
}
