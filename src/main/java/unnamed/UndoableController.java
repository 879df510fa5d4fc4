package unnamed;

/**
 * Holds at most one pending undoable.
 */
public class UndoableController
{
    private Undoable undoable;

    /**
     * Sets an undoable to the controller.
     * If there was an undoable before this one it's discarded.
     *
     * @param undoable an undoable to set.
     */
    public void setUndoable(Undoable undoable)
    {
        if(this.undoable != null)
        {
            // Replacing an undoable discards the previous one, so its undo can no longer be run.
            this.undoable.discard();
            this.undoable = null;
        }
        this.undoable = undoable;
    }
}
