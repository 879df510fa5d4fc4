/*
 * Drives background prefetching as a state machine over a stack of PrefetcherState objects, whose
 * top is the active state. UI, push and sync signals are forwarded to the top state, which may
 * replace it or push a temporary state over it. When the top changes, executeCommand asks the new
 * top for a command, but only if a profile is logged in and the state reports ready. That command
 * is enqueued at low priority on the request arbiter, and its completion is fed back as
 * onPrefetchComplete, so states can chain one command after another. Battery, network and
 * connection-quality changes stop the running command and retry the current top under the new
 * conditions.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

import unnamed.CommandResult;
import unnamed.Command;
import unnamed.CommandCompleteCallback;
import unnamed.CommandGroup;
import unnamed.PrefetchCommand;

@LogConfig(logLevel = Level.D, logTag = "ContentPrefetcher")
public class Prefetcher implements PrefetchSignals, PrefetcherEnvironment, StateContainer {
    private final Context mContext;
    private final RequestArbitor mRequestArbitor;
    /**
     * The top is the active state: nextState swaps the top in place, pushState layers a state
     * above it, and nextState(MailboxContext) pops back to the state beneath.
     */
    private final Deque<PrefetcherState> mStack = new ArrayDeque<>();
    private final CommonDataManager mDataManager;
    /**
     * The command enqueued for the top state that has not yet completed, been stopped or been
     * cancelled; null otherwise.
     */
    private PrefetchCommand mCurrent;
    private BatteryStateReceiver.BatteryState mBatteryState;
    private NetworkStateReceiver.NetworkState mNetworkState;
    private ConnectionQuality mConnectionQuality;

    public Prefetcher(Context context,
                      CommonDataManager dataManager,
                      BatteryStateReceiver.BatteryState batteryState,
                      NetworkStateReceiver.NetworkState networkState,
                      ConnectionQuality connectionQuality, RequestArbitor requestArbitor) {
        // Only the data manager is checked, because the idle state, getMode and isLoggedIn all
        // read from it without a null check.
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager == null");
        }
        mContext = context;
        mRequestArbitor = requestArbitor;
        mBatteryState = batteryState;
        mNetworkState = networkState;
        mConnectionQuality = connectionQuality;
        mDataManager = dataManager;
        // Seeds the stack with an idle state, so peek has a state to return before any signal
        // arrives.
        initPrefetcherState();
    }

    private void initPrefetcherState() {
        // Guards against seeding twice; it is valid only on the fresh, empty stack.
        if(!mStack.isEmpty()) { throw new IllegalStateException(); }
        mStack.push(new IdlePrefectherState(this, mDataManager));
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    @Override
    public void onPrefetchComplete(final MailboxContext mailboxContext) {
        // The running command is not stopped here, because the completion callback has already
        // cleared mCurrent before it calls this method.
        dispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onPrefetchComplete(mailboxContext);
            }
        });
    }

    @Override
    public void onProfileChanged(final MailboxContext mailboxContext) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onProfileChanged(mailboxContext, getMode());
            }
        });
    }

    @Override
    public void onFolderChanged(final MailboxContext mailboxContext, final long folderId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onFolderChanged(mailboxContext, folderId, getMode());
            }
        });
    }

    @Override
    public void onPullToRefresh(final MailboxContext mailboxContext) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onPullToRefresh(mailboxContext, getMode());
            }
        });
    }

    @Override
    public void onMailOpened(final MailboxContext mailboxContext, final String mailMessageId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onMailOpened(mailboxContext, mailMessageId);
            }
        });
    }

    @Override
    public void onPush(final MailboxContext mailboxContext, final NewMailPush newMailPush) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onPush(mailboxContext, newMailPush);
            }
        });
    }

    @Override
    public void onThreadOpened(final MailboxContext mailboxContext, final String threadId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onThreadOpened(mailboxContext, threadId);
            }
        });
    }

    @Override
    public void onBatteryStateChanged(BatteryStateReceiver.BatteryState batteryState) {
        // Delivering the same enum value again does nothing, so the running command is not
        // interrupted. On a real change, the command for the unchanged top state is re-created,
        // since isReady depends on these values.
        if (mBatteryState != batteryState) {
            stopCurrentCommand();
            mBatteryState = batteryState;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState) {
        if (mNetworkState != networkState) {
            stopCurrentCommand();
            mNetworkState = networkState;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onConnectionQualityChanged(ConnectionQuality connectionQuality) {
        if (mConnectionQuality != connectionQuality) {
            stopCurrentCommand();
            mConnectionQuality = connectionQuality;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onLogout(final MailboxContext mailboxContext) {
        // Logout cancels rather than stops the running command before the top state moves to idle.
        cancelCurrentCommand();
        dispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onLogout(mailboxContext);
            }
        });
    }

    @Override
    public void onManualSync(final MailboxContext mailboxContext) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onManualSync(mContext, mailboxContext);
            }
        });
    }

    @Override
    public void onMessagesOnScreen(final MailboxContext mailboxContext, final List<String> msgIds) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState state) {
                state.onSnippetsPrefetch(mContext, mailboxContext, msgIds);
            }
        });
    }

    @Override
    public void onCancel(MailboxContext context) {
        // Replaces the top with idle directly instead of dispatching, so the top-changed check
        // never runs and no command is started.
        cancelCurrentCommand();
        nextState(new IdlePrefectherState(this, mDataManager));
    }

    private void stopCurrentCommand() {
        if (mCurrent != null) {
            mCurrent.stop();
            mCurrent = null;
        }
    }

    private void cancelCurrentCommand() {
        if (mCurrent != null) {
            mCurrent.cancel();
            mCurrent = null;
        }
    }

    void stopCurrentAndDispatchSignalToState(DispatchSignal dispatchSignal) {
        stopCurrentCommand();
        dispatchSignalToState(dispatchSignal);
    }

    /**
     * The top is read before and after the signal. Example: with idle on top, onMailOpened
     * replaces it with NearbyBodiesState, the two states differ, and that state's command is
     * started. If the state leaves the stack as it was, no command starts, even when the caller
     * has just stopped one.
     */
    void dispatchSignalToState(DispatchSignal dispatchSignal) {
        PrefetcherState state = mStack.peek();
        dispatchSignal.dispatchToState(state);
        PrefetcherState newState = mStack.peek();
        // only start a command when the signal moved to another state
        if (!state.equals(newState)) {
            executeCommand(newState);
        }
    }

    private void executeCommand(final PrefetcherState state) {
        // Both conditions are required: the profile must be present, and state.isReady must accept
        // the current environment. createCommand may return null, in which case nothing is
        // enqueued.
        if (isLoggedIn() && state.isReady(this)) {
            final PrefetchCommand prefetchCommand = state.createCommand();
            if (prefetchCommand != null) {
                // The executor is set to the arbiter's low-priority handler before enqueueing, so
                // prefetch work yields to higher-priority requests.
                prefetchCommand.setExecutor(mRequestArbitor.createPriorityHandler(Priority.LOW));
                mCurrent = prefetchCommand;
                mRequestArbitor.enqueue(wrapWithPrefetchWrapper(prefetchCommand), new CommandCompleteCallback() {
                    @Override
                    public void onCommandComplete(CommandResult command) {
                        // ignore completions of commands whose state is no longer on top
                        if (state == mStack.peek()) {
                            mCurrent = null;
                            // Lets the finished state advance, which through dispatchSignalToState
                            // can start the next command.
                            onPrefetchComplete(state.getMailboxContext());
                        }
                    }
                });
            }
        }
    }

    /**
     * The target is wrapped in a single PrefetchCommandWrapper, which carries the ExecutionPool
     * annotation naming the ADVERTISING pool, inside an anonymous CommandGroup.
     */
    private Command<?, ?> wrapWithPrefetchWrapper(Command<?, ?> target) {
        CommandGroup commandGroup = new CommandGroup() {
        };
        commandGroup.addCommand(new PrefetchCommandWrapper(target));
        return commandGroup;
    }

    @Override
    public void nextState(final PrefetcherState state) {
        mStack.removeFirst();
        mStack.addFirst(state);
    }

    @Override
    public void nextState(final MailboxContext context) {
        mStack.removeFirst();
        if (mStack.isEmpty()) {
            pushState(new IdlePrefectherState(this, mDataManager));
        }
    }

    @Override
    public void pushState(final PrefetcherState state) {
        mStack.addFirst(state);
    }

    @Override
    public Mode getMode() {
        MailboxContext mailboxContext = mDataManager.getMailboxContext();
        return BaseSettingsActivity.isThreadModeEnabled(mContext) && MailBoxFolder.isThreadEnabled(mailboxContext.getFolderId())
                ? Mode.THREAD : Mode.MAIL;
    }

    @Override
    public BatteryStateReceiver.BatteryState getBatteryState() {
        return mBatteryState;
    }

    @Override
    public NetworkStateReceiver.NetworkState getNetworkState() {
        return mNetworkState;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return mConnectionQuality;
    }

    @Override
    public BaseSettingsActivity.PrefetchAttach getAttachPrefetchState() {
        return SettingsActivity.getPrefetchAttach(mContext);
    }

    @VisibleForTesting
    PrefetcherState getState() {
        return mStack.peek();
    }

    /**
     * Unlike the on*Changed methods, these test setters only assign the field; they neither stop
     * nor restart a command.
     */
    @VisibleForTesting
    void setNetworkState(final NetworkStateReceiver.NetworkState networkState) {
        mNetworkState = networkState;
    }

    @VisibleForTesting
    void setBatteryState(final BatteryStateReceiver.BatteryState batteryState) {
        mBatteryState = batteryState;
    }

    @VisibleForTesting
    void setConnectionQuality(ConnectionQuality connectionQuality) {
        mConnectionQuality = connectionQuality;
    }

    private boolean isLoggedIn() {
        return getDataManager().getMailboxContext().getProfile() != null;
    }

    boolean isIdle() {
        // A null top counts as idle, as does any IdlePrefectherState instance.
        PrefetcherState prefetcherState = mStack.peek();
        return prefetcherState == null || prefetcherState instanceof IdlePrefectherState;
    }

    /**
     * Lets each public signal share the stop, dispatch and top-compare steps while choosing which
     * state method to call.
     */
    interface DispatchSignal {
        void dispatchToState(PrefetcherState state);
    }

    @ExecutionPool(pool = "ADVERTISING")
    static class PrefetchCommandWrapper extends Command<Command<?, ?>, Object> {

        public PrefetchCommandWrapper(Command<?, ?> target) {
            super(target);
        }

        /**
         * The params are the wrapped target command, which runs synchronously here; its result
         * becomes the wrapper's result.
         */
        @Override
        protected Object onExecute() {
            return getParams().execute();
        }
    }
}
