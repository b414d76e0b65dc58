package res;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class CommonStrings {
    public static int magneticSensor = R.string.magneticSensor;
    public static int unknownLabel = R.string.unknownLabel;
    public static int crsLabel = R.string.crsLabel;
    public static int proceed = R.string.proceed;
    public static int later = R.string.later;
    public static int checkNow = R.string.checkNow;
    public static int billing_error = R.string.billing_error;
    public static int boundingBox = R.string.boundingBox;
    public static int task_status_restarting = R.string.task_status_restarting;
    public static int stringIdStarting = R.string.stringIdStarting;
    public static int download = R.string.download;
    public static int msg_smth_went_wrong = R.string.msg_smth_went_wrong;
    public static int msg_confirm_cancel = R.string.msg_confirm_cancel;
}
