package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class Colors {
    public static int label_text = R.color.label_text;
    public static int shadow = R.color.shadow;
}
