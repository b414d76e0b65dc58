/*
 * Layout resource ids of two buttons, from the app's R class, as static fields.
 */
package routing;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class ButtonLayouts {
    public static int button_menu = R.layout.button_menu;
    public static int button_route_type = R.layout.button_route_type;
}
