/*
 * Runs two commands as a group but holds the sync command back until the local one has completed.
 * submitCommand catches the sync submission and sets a deferred flag instead. A LocalTracker,
 * installed as the group's listener, sees the local completion, marks it done and submits the held
 * command. A listener set from outside is wrapped in a new tracker, so the deferral keeps working
 * whoever listens.
 */
package unnamed;

/**
 * Reads the local data first and starts the sync with the server when the local result is in;
 * each result is reported as it comes.
 */
public class CacheFirstCommand extends SimultaneousCommandGroup {

    private final CommandResult<?, ?> mLocal;
    private final CommandResult<?, ?> mSync;
    /**
     * Set once the local command has completed; from then on the sync is not held back.
     */
    private boolean mLocalDone;
    /**
     * True while a sync submission is waiting for the local result.
     */
    private boolean mSyncDeferred;

    public CacheFirstCommand(CommandStatusUtils<?, ?, ?> local, WrappedCommand<?, ?> sync) {
        super(local, sync);
        mLocal = local;
        mSync = sync;
        // Installed even with no outside listener, since otherwise nothing would see the local
        // completion and release the deferred sync.
        super.setListener(new LocalTracker(null));
    }

    @Override
    public void setListener(SingleCompletionListener listener) {
        super.setListener(new LocalTracker(listener));
    }

    @Override
    protected void submitCommand(CommandResult<?, ?> command) {
        synchronized (this) {
            // Only the sync command waits; the local one goes straight to the group, and so does
            // the sync once mLocalDone is set.
            if (command == mSync && !mLocalDone) {
                mSyncDeferred = true;
                return;
            }
        }
        super.submitCommand(command);
    }

    /**
     * Starts the deferred sync once the local command is done (or cancelled); runs under the group
     * lock.
     */
    private class LocalTracker implements SingleCompletionListener {

        private final SingleCompletionListener mListener;

        LocalTracker(SingleCompletionListener listener) {
            mListener = listener;
        }

        @Override
        public <T> void onSingleComplete(CommandResult<?, T> command, T result) {
            if (mListener != null) {
                // The outside listener hears each result before the sync is started, so the local
                // result is reported first.
                mListener.onSingleComplete(command, result);
            }
            if (command == mLocal) {
                mLocalDone = true;
                if (mSyncDeferred) {
                    mSyncDeferred = false;
                    // The qualified super call goes straight to the group's submission and skips
                    // the deferral check in this class's override.
                    CacheFirstCommand.super.submitCommand(mSync);
                }
            }
        }
    }
}
