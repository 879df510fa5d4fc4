package unnamed;

/**
 * Called by {@link SimultaneousCommandGroup} when one of group's command finishes
 */
public interface SingleCompletionListener {

    /**
     * Called while the group is locked, do not block here.
     * @param command To extract your identification information easily
     * @param result Command execution result
     * @param <T> Command result type
     */
    <T> void onSingleComplete(CommandResult<?, T> command, T result);
}
