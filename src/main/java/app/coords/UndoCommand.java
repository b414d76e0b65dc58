package app.coords;

/**
 * An action that {@link UndoStack} can undo and redo.
 */
public abstract class UndoCommand {

    public abstract void execute();

    public abstract void undo();

    /** Redoing runs the action again. */
    public void redo() {
        execute();
    }

    /** Text for the undo/redo labels, or null. */
    public String getDescription() {
        return null;
    }
}
