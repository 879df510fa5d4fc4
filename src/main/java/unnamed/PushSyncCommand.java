package unnamed;

/**
 * Marks a sync that a push started. The sync cache controller lets only the newest such sync run
 * and cancels the syncs still waiting when one comes.
 */
public interface PushSyncCommand {
}
