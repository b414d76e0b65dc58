/*
 * Two dimension resource ids from the app's R class, kept as static fields.
 */
package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class Dimens {
    public static int label_text_size = R.dimen.label_text_size;
    public static int tolerance_ctrl_points = R.dimen.tolerance_ctrl_points;
}
