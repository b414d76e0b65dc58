package text;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class TextDimens {
    public static int labelTextSize = R.dimen.labelTextSize;
}
