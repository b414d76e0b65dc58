/*
 * Holds four colour resource ids from the app's R class in static fields that other code reads by
 * name.
 */
package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class ColorRes {
    public static int highlightPrimary = R.color.highlightPrimary;
    public static int highlightSecondary = R.color.highlightSecondary;
    public static int item_default = R.color.item_default;
    public static int item_expandable = R.color.item_expandable;
}
