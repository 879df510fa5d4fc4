package unnamed;

/**
 * A listener that is notified when there is operation to undo
 * and also when it's no more.
 */
public interface UndoListener
{

    /**
     * Is notified when there is operation to undo.
     */
    void onUndoPrepared();

    /**
     * Is notified when there is no operation to undo anymore.
     */
    void onUndoCancelled();

}
