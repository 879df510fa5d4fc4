/*
 * Cache controller that orders sync-related commands, shared by every command routed to it. It
 * tracks in-flight SyncMailItemsCommands. When an InsertPushCommand starts, it stores copies of
 * those and cancels the originals, and when that insert completes it resubmits the copies. A new
 * PushSyncCommand cancels the previous one and all tracked syncs. One lock guards all state across
 * these callbacks.
 */
package ru.pelraro.mailbox.serverapi.request;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.PushSyncCommand;
import unnamed.SyncMailItemsCommand;

@LogConfig(logLevel = Level.D, logTag = "SyncCacheController")
public class SyncCacheController extends RequestArbitor.DefaultCacheController {

    private final Lock mLock = new ReentrantLock();
    private final Set<CommandResult<?,?>> mPendingSyncs = new HashSet<>();
    /**
     * Copies are replaced only by the next InsertPushCommand start. Example: with two tracked
     * syncs, an insert starts, so two copies are stored and both originals cancelled; when the
     * insert completes, both copies are resubmitted.
     */
    private final Set<SyncMailItemsCommand> mCopied = new HashSet<>();
    private CommandResult<?,?> mLatestCommand;

    @Override
    public void onCommandAdded(CommandResult<?, ?> command) {
        try {
            mLock.lock();
            if (command instanceof InsertPushCommand) {
                snapshotCopies();
                cancelPending();
            } else if (command instanceof SyncMailItemsCommand) {
                mPendingSyncs.add(command);
            } else if (command instanceof PushSyncCommand) {
                // Only the newest PushSyncCommand is kept; starting another cancels the one before
                // it.
                if (mLatestCommand != null) {
                    mLatestCommand.cancel();
                }
                mLatestCommand = command;
                cancelPending();
            }
        } finally {
            mLock.unlock();
        }
    }

    private void snapshotCopies() {
        mCopied.clear();
        for (CommandResult<?, ?> syncCommand : mPendingSyncs) {
            // Assumes copy returns a SyncMailItemsCommand; any other type makes this cast throw.
            SyncMailItemsCommand copy = (SyncMailItemsCommand) ((SyncMailItemsCommand) syncCommand).copy();
            mCopied.add(copy);
        }
    }

    private void cancelPending() {
        if (!mPendingSyncs.isEmpty()) {
            for (CommandResult<?, ?> pending : mPendingSyncs) {
                pending.cancel();
            }
            // Cleared after cancelling, so the later completion of a cancelled command finds
            // nothing to remove.
            mPendingSyncs.clear();
        }
    }

    private void replayCopies(RequestArbitor.RequestCallback requestCallback) {
        for (CommandResult<?, ?> copied : mCopied) {
            requestCallback.resubmit(copied);
        }
    }

    @Nullable
    @Override
    public void onCommandCompleted(CommandResult<?, ?> command, RequestArbitor.RequestCallback requestCallback) {
        try {
            mLock.lock();
            mPendingSyncs.remove(command);
            // Identity comparison, so only the exact latest instance clears the slot.
            if (mLatestCommand == command) {
                mLatestCommand = null;
            }
            if (command instanceof InsertPushCommand) {
                // Resubmitting inside the lock is allowed: if a copy maps back to this controller,
                // onCommandAdded re-enters the lock on the same thread, which ReentrantLock
                // permits.
                replayCopies(requestCallback);
            }
            // The parent implementation calls onFinished, which removes the finished command's
            // runningTasks entry.
            super.onCommandCompleted(command, requestCallback);
        } finally {
            mLock.unlock();
        }
    }

}
