package app.coords

/**
 * Generic undo stack for commands.
 *
 */
class UndoStack(private val baseUndoLabel: String?, private val baseRedoLabel: String?) {

    interface Listener {
        fun onChanged()
    }

    /**
     * Optional listener.
     */
    private var listener: Listener? = null

    /**
     * Get the undo label.
     */
    val undoLabel: String?
        get() {
            // Base label plus the description of the command undo would revert (cursor - 1); a
            // null base label stays null.
            var label = baseUndoLabel
            if (cursor > 0 && label != null) {
                val sb = StringBuilder(label)
                val description = commands[cursor - 1].description
                if (description != null) {
                    sb.append(" ").append(description)
                }
                label = sb.toString()
            }
            return label
        }

    /**
     * Get the redo label.
     */
    val redoLabel: String?
        get() {
            var label = baseRedoLabel
            // Uses the command redo would reapply, which sits at cursor.
            if (cursor < commands.size && label != null) {
                val sb = StringBuilder(label)
                val description = commands[cursor].description
                if (description != null) {
                    sb.append(" ").append(description)
                }
                label = sb.toString()
            }
            return label
        }

    /**
     * Number of applied commands: commands below cursor are done, those from cursor onwards can be
     * redone.
     */
    private var cursor = 0

    private val commands = ArrayList<UndoCommand>()

    /**
     * Set the optional listener.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Empty this undo-stack.
     */
    fun clear() {
        // The listener is not notified here.
        commands.clear()
        cursor = 0
    }

    /**
     * Can redo?
     *
     * @return `true` if redo is possible.
     */
    fun canRedo() = cursor < commands.size

    /**
     * Can undo?
     *
     * @return `true` if undo is possible.
     */
    fun canUndo() = cursor > 0

    /**
     * Execute the given command while having undo enabled (meaning it's possible to
     * later undo this action.
     *
     * @param op the operation to be executed.
     */
    fun execute(op: UndoCommand) {
        val count = commands.size
        // A new command after undos drops the redo tail; removeAt(cursor) repeats because later
        // items shift down.
        if (cursor < count) {
            for (ndx in cursor until count) {
                commands.removeAt(cursor)
            }
        }
        // Runs before the add; if execute throws, the redo tail is already gone and op is not
        // recorded.
        op.execute()
        commands.add(op)
        cursor++
        notifyListener()
    }

    /**
     * History?
     *
     * @return `true` if there is an history.
     */
    fun hasHistory() = !(commands.size <= 0 || 0 == cursor)

    /**
     * Redo the last command.
     */
    fun redo(): Boolean {
        if (cursor < commands.size) {
            // Reapplies the command at cursor, then advances past it.
            val c = commands[cursor++]
            c.redo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Undo the last command.
     */
    fun undo(): Boolean {
        if (cursor > 0) {
            // Steps back first, then reverts the last applied command.
            commands[--cursor].undo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Notify the [listener] if set.
     */
    private fun notifyListener() {
        listener?.onChanged()
    }

}
