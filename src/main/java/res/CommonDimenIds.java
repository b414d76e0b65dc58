/*
 * Holds eight dimension resource ids from the app's R class in public static fields; each value is
 * only an id, so a size in pixels comes from resolving it through the app's Resources.
 */
package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonDimenIds {
    public static int label_text_size = R.dimen.label_text_size;
    public static int marker_radius = R.dimen.marker_radius;
    public static int text_size = R.dimen.text_size;
    public static int bubble_padding = R.dimen.bubble_padding;
    public static int THIN_STROKE_WIDTH = R.dimen.thin_stroke_width;
    public static int THICK_STROKE_WIDTH = R.dimen.thick_stroke_width;
    public static int MEDIUM_SIZE = R.dimen.medium_size;
    public static int LABEL_MIN_HEIGHT = R.dimen.label_min_height;
}
