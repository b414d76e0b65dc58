package wear

/**
 * A button of a notification as mirrored to a watch: its label and the broadcast action it sends.
 */
class WearAction {

    private var title: String? = null

    private var action: String? = null

    fun setTitle(title: String?) {
        this.title = title
    }

    fun getTitle(): String? = title

    fun setAction(action: String?) {
        this.action = action
    }

    fun getAction(): String? = action
}
