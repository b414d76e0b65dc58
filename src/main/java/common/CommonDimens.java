/*
 * Keeps dimension resource ids in static fields; they are ids, so callers resolve them through
 * Resources to get sizes.
 */
package common;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonDimens {
    public static int crosshairLineWidth = R.dimen.crosshairLineWidth;
    public static int textSizeLarge = R.dimen.textSizeLarge;
    public static int textSizeNormal = R.dimen.textSizeNormal;
    public static int cursorStep = R.dimen.cursorStep;
}
