package common;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonLayouts {
    public static int list_fragment = R.layout.list_fragment;
}
