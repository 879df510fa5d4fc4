package unnamed;

/**
 * Receives the outcome of an undo request and the point where it can no longer be cancelled.
 */
public interface UndoCallback
{

    /**
     * Is invoked with the result of an undo request.
     *
     * @param undoable is the undoable that was undone.
     * @param transactionUuid is uuid of undone transaction.
     */
    void onUndoResult(Undoable undoable, String transactionUuid);

    /**
     * Is invoked when the latest undo operation can no longer be cancelled.
     */
    void onUndoDismissed();

}
