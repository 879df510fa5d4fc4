package unnamed;

/**
 * An object holding undo data.
 */
public interface Undoable extends CallbackListener<UndoListener>
{
    /**
     * Initiates undo operation.
     */
    void undo();

    /**
     * Discards undoable holder.
     * The opposite of #undo method.
     */
    void discard();

    void addListener(UndoListener undoListener);

    void removeListener(UndoListener undoListener);
}
