package wear

/**
 * A notification as mirrored to a watch.
 *
 * @param code The id the notification is posted under on the phone.
 * @param largeIconResId The drawable shown large.
 * @param iconResId The small drawable of the mode it tells of.
 * @param actions Its buttons.
 */
class WearNotification(
    val code: Int,
    val title: String,
    val text: String,
    val largeIconResId: Int,
    val iconResId: Int,
    val actions: Array<WearAction>
)
