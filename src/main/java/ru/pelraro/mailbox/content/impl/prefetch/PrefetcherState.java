/*
 * Base class for prefetch states. Each state holds the container, the data manager and the mailbox
 * context it was created for. Subclasses supply createCommand and their reactions to completion,
 * folder, profile and refresh signals. The defaults here push temporary states for push and
 * snippet signals, and replace the current state for mail, thread, logout and manual-sync signals.
 * Every transition goes through the StateContainer, so Prefetcher can see the top change and start
 * the new state's command.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

import unnamed.PrefetchCommand;

@LogConfig(logLevel = Level.D, logTag = "PrefetcherState")
public abstract class PrefetcherState {

    private final StateContainer mStateContainer;
    private final CommonDataManager mDataManager;
    private final MailboxContext mContext;

    public PrefetcherState(final StateContainer stateContainer, CommonDataManager dataManager, MailboxContext context) {
        mStateContainer = stateContainer;
        mDataManager = dataManager;
        mContext = context;
    }

    StateContainer getStateContainer() {
        return mStateContainer;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    @Nullable
    abstract PrefetchCommand createCommand();

    /**
     * The default readiness check accepts only a HIGH battery state and ignores the network;
     * subclasses in this package can override it.
     */
    boolean isReady(PrefetcherEnvironment environment) {
        return environment.getBatteryState() == BatteryStateReceiver.BatteryState.HIGH;
    }

    /**
     * GOOD and EXCELLENT pass; every other value, including null, yields false.
     */
    boolean isGoodConnectionQuality(final ConnectionQuality connectionQuality) {
        return connectionQuality == ConnectionQuality.GOOD || connectionQuality == ConnectionQuality.EXCELLENT;
    }

    /**
     * ALWAYS allows the prefetch, WIFI allows it only when the network state is WIFI, and NEVER
     * refuses it. Any other value throws, and a null setting throws NullPointerException at the
     * switch.
     */
    boolean isPrefetchAttachAllowed() {
        final BaseSettingsActivity.PrefetchAttach attachPrefetchState = getStateContainer().getAttachPrefetchState();
        switch (attachPrefetchState) {
            case ALWAYS:
                return true;
            case WIFI:
                return getStateContainer().getNetworkState() == NetworkStateReceiver.NetworkState.WIFI;
            case NEVER:
                return false;
            default:
                throw new IllegalStateException();
        }
    }

    abstract void onPrefetchComplete(MailboxContext context);

    abstract void onFolderChanged(MailboxContext mailboxContext, long folderId, StateContainer.Mode mode);

    abstract void onProfileChanged(MailboxContext mailboxContext, StateContainer.Mode mode);

    abstract void onPullToRefresh(MailboxContext mailboxContext, StateContainer.Mode mode);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The context captured at construction; Prefetcher passes it back to onPrefetchComplete when
     * this state's command finishes.
     */
    public MailboxContext getMailboxContext() {
        return mContext;
    }

    void nextState(final PrefetcherState state) {
        mStateContainer.nextState(state);
    }

    void nextState(final MailboxContext context) {
        mStateContainer.nextState(context);
    }

    void pushState(final PrefetcherState state) {
        mStateContainer.pushState(state);
    }

    /**
     * Pushed rather than replaced, so the current state stays beneath the push state and becomes
     * the top again when the push state pops itself.
     */
    void onPush(final MailboxContext mailboxContext, final NewMailPush newMailPush) {
        pushState(new PushMailBodyState(getStateContainer(), getDataManager(), mailboxContext, newMailPush));
    }

    /**
     * Replaces the current state, so whatever it was prefetching is abandoned in favour of the
     * opened message.
     */
    void onMailOpened(final MailboxContext mailboxContext, final String mailMessageId) {
        nextState(new NearbyBodiesState(getStateContainer(), getDataManager(), mailboxContext, mailMessageId));
    }

    void onThreadOpened(final MailboxContext mailboxContext, final String threadId) {
        nextState(new MailListInThreadState(getStateContainer(), getDataManager(), mailboxContext, threadId));
    }

    void onLogout(final MailboxContext mailboxContext) {
        nextState(new IdlePrefectherState(getStateContainer(), getDataManager()));
    }

    void onManualSync(final Context context, final MailboxContext mailboxContext) {
        nextState(new ManualPrefetchState(getStateContainer(), getDataManager(), context, mailboxContext));
    }

    void onSnippetsPrefetch(Context context, MailboxContext mailboxContext, List<String> msgIds) {
        pushState(new SnippetsPrefetchState(this.getStateContainer(), getDataManager(), mailboxContext, context, msgIds));
    }
}
