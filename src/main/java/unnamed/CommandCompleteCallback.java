package unnamed;

/**
 * Notified when a command has completed.
 */
public interface CommandCompleteCallback {
    /**
     * Called with the command that finished.
     */
    void onCommandComplete(CommandResult commandResult);
}
