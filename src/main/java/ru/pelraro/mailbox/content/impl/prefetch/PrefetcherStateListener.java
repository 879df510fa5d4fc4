/*
 * Turns app, network, battery and bandwidth events into prefetch sync requests for the current
 * login's account. Each public callback builds a Bundle with event-specific extras and hands it to
 * requestSync, which stamps the event type and passes it to the data manager only when the login
 * is a registered account. The constructor registers the broadcast receivers and bandwidth
 * listener at once, so events can arrive as soon as it returns, and release must be called to
 * detach them. PrefetcherEvent gives each event an int code for the bundle and, on the receiving
 * side, maps the code back to an event and then to its handler.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BandwidthManager;
import unnamed.BroadcastRequests;
import unnamed.BatteryStateEventHandler;
import unnamed.CancelEventHandler;
import unnamed.PullToRefreshEventHandler;
import unnamed.ConnectionQualityEventHandler;
import unnamed.MailBodyLoadedEventHandler;
import unnamed.FolderChangedEventHandler;
import unnamed.LogoutEventHandler;
import unnamed.ManualSyncEventHandler;
import unnamed.NetworkStateEventHandler;
import unnamed.PrefetchEventHandler;
import unnamed.ProfileChangedEventHandler;
import unnamed.PushEventHandler;
import unnamed.SnippetsPrefetchEventHandler;
import unnamed.ThreadLoadedEventHandler;

@LogConfig(logTag = "PrefetcherStateListener", logLevel = Level.D)
public class PrefetcherStateListener {

    /**
     * Delay in milliseconds before a battery change is reported; repeated changes inside it
     * replace the pending report.
     */
    private static final long POST_DELAY = 100;

    private final CommonDataManager mDataManager;
    private final Context mContext;
    private final ChangeableNetworkState mNetworkStateReceiver;
    private final ChangeableBatteryState mBatteryStateReceiver;
    private final ChangeConnectionQualityListener mConnectionQualityListener;
    /**
     * Bound to the main looper, so the delayed battery report runs on the main thread; only the
     * battery receiver posts to it.
     */
    private final Handler mHandler;

    /**
     * Registration happens here rather than lazily, so this object starts receiving broadcasts and
     * bandwidth callbacks while it is being built.
     */
    public PrefetcherStateListener(CommonDataManager dataManager) {
        mDataManager = dataManager;
        mContext = mDataManager.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mNetworkStateReceiver = new ChangeableNetworkState(mContext);
        mBatteryStateReceiver = new ChangeableBatteryState();
        mConnectionQualityListener = new ChangeConnectionQualityListener();
        registerReceivers();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it may deliver the current
     * battery state right away and trigger a first report.
     */
    void registerReceivers() {
        BroadcastRequests.create(mContext).register(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).get();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        BroadcastRequests.create(mContext).register(mBatteryStateReceiver, filter).get();
        getConnectionClassManager().addListener(mConnectionQualityListener);
    }

    /**
     * Unregisters the same receiver and listener instances that registerReceivers added.
     */
    public void release() {
        BroadcastRequests.create(mContext).unregister(mNetworkStateReceiver).get();
        BroadcastRequests.create(mContext).unregister(mBatteryStateReceiver).get();
        getConnectionClassManager().removeListener(mConnectionQualityListener);
    }

    /**
     * Looked up through Locator on every call rather than stored, so register and release both
     * work on whatever instance the locator returns.
     */
    private BandwidthManager getConnectionClassManager() {
        return Locator.from(mContext).locate(BandwidthManager.class);
    }

    /**
     * Returns null when the mailbox context has no profile, and requestSync then drops the event.
     */
    String getCurrentLogin() {
        MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
        return profile != null ? profile.getLogin() : null;
    }

    public void onProfileChanged() {
        requestSync(PrefetcherEvent.PROFILE_CHANGED, getCurrentLogin(), createPrefetchBundle());
    }

    public void onLogout() {
        requestSync(PrefetcherEvent.LOGOUT, getCurrentLogin(), createPrefetchBundle());
    }

    /**
     * Virtual folders are skipped, so switching to one sends no FOLDER_CHANGED event.
     */
    public void onFolderChanged(MailboxContext mailboxContext) {
        if (!MailBoxFolder.isVirtual(mailboxContext.getFolderId())) {
            Bundle bundle = createPrefetchBundle();
            PrefetchEventHandler.putFolderId(bundle, mailboxContext.getFolderId());
            requestSync(PrefetcherEvent.FOLDER_CHANGED, getCurrentLogin(), bundle);
        }
    }

    /**
     * A null message is ignored instead of sending an event without a message id.
     */
    public void onEmailBodyLoaded(MailMessageContent mailMessageContent) {
        if (mailMessageContent != null) {
            Bundle bundle = createPrefetchBundle();
            MailBodyLoadedEventHandler.putMessageId(bundle, mailMessageContent.getId());
            requestSync(PrefetcherEvent.MAIL_BODY_LOADED, getCurrentLogin(), bundle);
        }
    }

    /**
     * The timestamp of the last arrived message goes into the bundle for the CHECK_NEW handler.
     */
    public void onCheckNew(long lastTimeMessageArrived) {
        Bundle bundle = createPrefetchBundle();
        PullToRefreshEventHandler.putTimestamp(bundle, lastTimeMessageArrived);
        requestSync(PrefetcherEvent.CHECK_NEW, getCurrentLogin(), bundle);
    }

    /**
     * Sends CANCEL with an empty bundle apart from the event type; what is cancelled is decided by
     * the receiving handler.
     */
    public void cancel() {
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), createPrefetchBundle());
    }

    public void onThreadLoaded(String threadId) {
        Bundle bundle = createPrefetchBundle();
        ThreadLoadedEventHandler.putThreadId(bundle, threadId);
        requestSync(PrefetcherEvent.THREAD_LOADED, getCurrentLogin(), bundle);
    }

    public void onSnippetsPrefetch(List<String> ids) {
        Bundle bundle = createPrefetchBundle();
        SnippetsPrefetchEventHandler.putMessageIds(bundle, ids);
        requestSync(PrefetcherEvent.SNIPPETS_PREFETCH, getCurrentLogin(), bundle);
    }

    /**
     * Events are sent only when the login matches an account of type "tormail.pelraro.ru" in the
     * account manager; otherwise the event is dropped without error. The bundle must not be null
     * because the event type is written into it.
     */
    private void requestSync(PrefetcherEvent eventType, final String login, final Bundle bundle) {
        // Checked before the login, so a null bundle fails even when the event would otherwise be
        // dropped.
        if (bundle == null) {
            throw new IllegalArgumentException("bundle == null");
        }
        // The event type is written only after the account check passes, so a dropped event leaves
        // the caller's bundle untouched.
        if (login != null && isAccountExistInAccountManager(mContext, login)) {
            Account account = new Account(login, "tormail.pelraro.ru");
            setEventType(eventType, bundle);
            mDataManager.requestSync(account, "tormail.mail.ru.content", bundle);
        }
    }

    /**
     * Stores the event's int code under EXTRA_EVENT_TYPE_KEY; for example FOLDER_CHANGED is stored
     * as 105, and fromInt(105) maps it back.
     */
    public static void setEventType(PrefetcherEvent eventType, Bundle bundle) {
        bundle.putInt(EXTRA_EVENT_TYPE_KEY, eventType.getValue());
    }

    /**
     * Linear scan with exact, case-sensitive name matching; an empty account list returns false.
     */
    public static boolean isAccountExistInAccountManager(Context context, String login) {
        boolean exist = false;
        Account[] accounts = Authenticator.getInstance(context.getApplicationContext()).getAccounts("tormail.pelraro.ru");
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    private class ChangeableBatteryState extends BatteryStateReceiver {

        /**
         * Starts as null, so the first reported state always differs and is always forwarded.
         */
        private BatteryState currentState;

        @Override
        public void onBatteryStateChanged(BatteryState batteryState) {
            // Repeated broadcasts with an unchanged state, which are common for
            // ACTION_BATTERY_CHANGED, are filtered out here before any posting.
            if (currentState != batteryState) {
                currentState = batteryState;
                onBatteryStateChangedInternal(batteryState);
            }
        }

        private void onBatteryStateChangedInternal(final BatteryState state) {
            // Only the latest battery state within the delay window is reported
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = createPrefetchBundle();
                    BatteryStateEventHandler.putBatteryState(bundle, state);
                    // The login is read when the runnable runs, not when the state changed, so a
                    // profile change during the delay sends the event to the new login.
                    requestSync(PrefetcherEvent.BATTERY_STATUS_CHANGED, getCurrentLogin(), bundle);
                }
            }, POST_DELAY);
        }
    }

    class ChangeableNetworkState extends NetworkStateReceiver {

        ChangeableNetworkState(Context context) {
            super(context);
        }

        @Override
        public void onNetworkStateChanged(NetworkState networkState) {
            // Losing connectivity sends nothing, and every other state is forwarded without
            // deduplication, so the same state can be reported more than once.
            if (networkState != NetworkState.NONE) {
                Bundle bundle = new Bundle();
                NetworkStateEventHandler.putNetworkState(bundle, networkState);
                requestSync(PrefetcherEvent.NETWORK_STATUS_CHANGED, getCurrentLogin(), bundle);
            }
        }
    }

    private class ChangeConnectionQualityListener implements BandwidthManager.Listener {
        /**
         * Starts at UNKNOWN, so an initial UNKNOWN callback is dropped and only a real quality
         * change produces an event.
         */
        private ConnectionQuality mCurrentQuality = ConnectionQuality.UNKNOWN;

        @Override
        public void onConnectionClassChanged(ConnectionQuality bandwidthState) {
            if (mCurrentQuality != bandwidthState) {
                mCurrentQuality = bandwidthState;
                Bundle bundle = createPrefetchBundle();
                ConnectionQualityEventHandler.putConnectionQuality(bundle, bandwidthState);
                requestSync(PrefetcherEvent.CONNECTION_QUALITY_CHANGED, getCurrentLogin(), bundle);
            }
        }
    }

    /**
     * Single place where event bundles are created; every caller receives a new, empty Bundle.
     */
    private Bundle createPrefetchBundle() {
        return new Bundle();
    }

    /**
     * Int codes run from 100 to 112, and getValue and fromInt convert between a constant and its
     * code in both directions.
     */
    public enum PrefetcherEvent {
        PUSH(100),
        CHECK_NEW(101),
        BATTERY_STATUS_CHANGED(102),
        NETWORK_STATUS_CHANGED(103),
        PROFILE_CHANGED(104),
        FOLDER_CHANGED(105),
        MAIL_BODY_LOADED(106),
        CANCEL(107),
        THREAD_LOADED(108),
        LOGOUT(109),
        MANUAL_SYNC(110),
        SNIPPETS_PREFETCH(111),
        CONNECTION_QUALITY_CHANGED(112);

        final int mValue;

        PrefetcherEvent(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Inverse of getValue; any code outside 100 to 112, such as 99, throws
         * IllegalArgumentException instead of returning null.
         */
        public static PrefetcherEvent fromInt(int value) {
            PrefetcherEvent event;
            switch (value) {
                case 100:
                    event = PUSH;
                    break;
                case 101:
                    event = CHECK_NEW;
                    break;
                case 102:
                    event = BATTERY_STATUS_CHANGED;
                    break;
                case 103:
                    event = NETWORK_STATUS_CHANGED;
                    break;
                case 104:
                    event = PROFILE_CHANGED;
                    break;
                case 105:
                    event = FOLDER_CHANGED;
                    break;
                case 106:
                    event = MAIL_BODY_LOADED;
                    break;
                case 107:
                    event = CANCEL;
                    break;
                case 108:
                    event = THREAD_LOADED;
                    break;
                case 109:
                    event = LOGOUT;
                    break;
                case 110:
                    event = MANUAL_SYNC;
                    break;
                case 111:
                    event = SNIPPETS_PREFETCH;
                    break;
                case 112:
                    event = CONNECTION_QUALITY_CHANGED;
                    break;
                default:
                    throw new IllegalArgumentException("error value =" + String.valueOf(value));
            }
            return event;
        }

        /**
         * Each of the 13 constants has its own case, so the default branch is reached only if a
         * constant is added without a matching case here.
         */
        public PrefetchEventHandler getEventHandler(Prefetcher prefetcher, Account account, Bundle bundle) {
            PrefetchEventHandler eventHandler;
            switch (this) {
                case PUSH:
                    eventHandler = new PushEventHandler(account, prefetcher, bundle);
                    break;
                case CHECK_NEW:
                    eventHandler = new PullToRefreshEventHandler(account, prefetcher, bundle);
                    break;
                case NETWORK_STATUS_CHANGED:
                    eventHandler = new NetworkStateEventHandler(account, prefetcher, bundle);
                    break;
                case BATTERY_STATUS_CHANGED:
                    eventHandler = new BatteryStateEventHandler(account, prefetcher, bundle);
                    break;
                case MAIL_BODY_LOADED:
                    eventHandler = new MailBodyLoadedEventHandler(account, prefetcher, bundle);
                    break;
                case PROFILE_CHANGED:
                    eventHandler = new ProfileChangedEventHandler(account, prefetcher, bundle);
                    break;
                case FOLDER_CHANGED:
                    eventHandler = new FolderChangedEventHandler(account, prefetcher, bundle);
                    break;
                case CANCEL:
                    eventHandler = new CancelEventHandler(account, prefetcher, bundle);
                    break;
                case THREAD_LOADED:
                    eventHandler = new ThreadLoadedEventHandler(account, prefetcher, bundle);
                    break;
                case LOGOUT:
                    eventHandler = new LogoutEventHandler(account, prefetcher, bundle);
                    break;
                case MANUAL_SYNC:
                    eventHandler = new ManualSyncEventHandler(account, prefetcher, bundle);
                    break;
                case SNIPPETS_PREFETCH:
                    eventHandler = new SnippetsPrefetchEventHandler(account, prefetcher, bundle);
                    break;
                case CONNECTION_QUALITY_CHANGED:
                    eventHandler = new ConnectionQualityEventHandler(account, prefetcher, bundle);
                    break;
                default:
                    throw new IllegalArgumentException("unknow event type");
            }
            return eventHandler;
        }
    }

    /**
     * Bundle key under which setEventType stores the int code of the event.
     */
    public static final String EXTRA_EVENT_TYPE_KEY = "EXTRA_EVENT_TYPE_KEY";
}
