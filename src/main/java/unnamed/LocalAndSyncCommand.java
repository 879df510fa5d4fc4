/*
 * A two-command group that starts a local read and a server sync together by handing both to the
 * simultaneous group.
 */
package unnamed;

/**
 * Reads the local data and syncs with the server at the same time; each result is reported as it
 * comes.
 */
public class LocalAndSyncCommand extends SimultaneousCommandGroup {

    public LocalAndSyncCommand(CommandStatusUtils<?, ?, ?> local, WrappedCommand<?, ?> sync) {
        super(local, sync);
    }
}
