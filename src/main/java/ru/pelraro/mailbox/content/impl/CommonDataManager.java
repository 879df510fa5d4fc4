/*
 * Keeps the state that all data managers share and the steps that set it up. The constructor
 * builds the mailbox context with no account, then the UI-side MailCache and the database-side
 * DoubledObjectCache that feeds it. It hooks that cache into every cached dao and only then queues
 * start-up on the main thread, so the initialization command runs after the constructor has
 * returned. When that command completes, onInitialized restores the last account and releases the
 * waiting listeners. Account and folder changes go through setAccount and setFolderId, which store
 * the choice, tell the prefetcher and notify the context listeners. Resource changes posted from
 * worker threads reach observers through the main handler.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.webkit.CookieManager;

import com.j256.ormlite.dao.Dao;

import org.jetbrains.annotations.NotNull;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.cache.CacheHandler;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.cache.MailMessageCacheMap;
import ru.pelraro.mailbox.content.cache.MailThreadRepresentationCache;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ActivityLifecycleTracker;
import unnamed.BadgeManager;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.LocalContactsWriter;
import unnamed.SimultaneousCommandGroup;
import unnamed.SingleCompletionListener;

/**
 * Holds what every data manager shares: the current mailbox context, the account list, the caches
 * (the database-side one whose changes reach the UI-side one on the main thread), the resource
 * observers and the start-up initialization.
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager extends ResourceObservable
        implements DataManager, ActivityLifecycleTracker.ForegroundListener {

    /**
     * Preference key under which setAccount stores the selected login; getLastActiveProfileLogin
     * reads it back, and setAccount(null) removes it.
     */
    private static final String PREF_CURRENT_LOGIN = "cur_account_login";
    /**
     * The entities MailCache keeps. Their daos are made in this order: a thread's dao takes the
     * representations' dao that exists when it is made for its eager collection, so that one must
     * be the cached dao, or the collection holds copies the cache never updates.
     */
    private static final Class<?>[] CACHED_CLASSES = {MailBoxFolder.class, MailMessage.class,
            MailboxProfile.class, Session.class, Filter.class, MailThreadRepresentation.class, MailThread.class};

    private final Application mApplicationContext;
    private final BaseMailboxContext mMailboxContext;
    private final MailCache mMailCache;
    /**
     * The database-side cache: every dao of CACHED_CLASSES writes through it, and its CacheHandler
     * passes the changes on to mMailCache.
     */
    private final DoubledObjectCache mOriginalCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners be added from any thread while another thread iterates a
     * snapshot, and let onInitialized remove entries in the middle of its loop.
     */
    private final List<Runnable> mInitializedListeners = new CopyOnWriteArrayList<>();
    private final List<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Unread counts keyed by login. setUnreadCount writes them from command threads, so a
     * concurrent map lets those writes and the readers run on different threads.
     */
    private final Map<String, Integer> mUnreadCounts = new ConcurrentHashMap<>();
    /**
     * Login passed in at construction; once the accounts are loaded, onInitialized selects its
     * account if no account has been chosen yet.
     */
    private final String mLoginOriginal;
    /**
     * Volatile because onInitialized sets it on the main thread, while isInitialized may be read
     * from other threads.
     */
    private volatile boolean mInitialized;
    /**
     * Starts true and changes only when the start-up command implements
     * DataManagerInitializationCommand.
     */
    private volatile boolean mAllAccountsInAccountManager = true;
    /**
     * Created in startInitialization and null before then, which is why every caller checks it
     * first.
     */
    private PrefetcherStateListener mPrefetcherListener;
    private PushFilterEditor mPushFilterEditor;

    public CommonDataManager(Application applicationContext, String loginOriginal) {
        mApplicationContext = applicationContext;
        mLoginOriginal = loginOriginal;
        setUriMapper(new UriMapper());
        // No account yet: the context starts with a null profile until setAccount or onInitialized
        // picks one.
        mMailboxContext = new BaseMailboxContext(null);
        mMailCache = new MailCache(mMailboxContext, this);
        // The database-side cache is built around a handler of the UI-side cache, so mMailCache
        // must exist first.
        mOriginalCache = new DoubledObjectCache(new CacheHandler(mMailCache));
        // The daos get their object cache here, before the posted start-up can run any query.
        attachObjectCaches();
        // Started from the main queue, after the application has registered its services.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                startInitialization();
            }
        });
    }

    /**
     * Casts the application object, so a context whose application is not a MailApplication throws
     * ClassCastException.
     */
    public static CommonDataManager from(Context context) {
        return ((MailApplication) context.getApplicationContext()).getDataManager();
    }

    public static String getLastActiveProfileLogin(MailApplication application) {
        // Null when no account has been selected yet, or when the last one was cleared with
        // setAccount(null).
        return PreferenceManager.getDefaultSharedPreferences(application).getString(PREF_CURRENT_LOGIN, null);
    }

    /**
     * The daos of the cached entities write through the database-side cache, which hands every
     * change over to the UI-side cache.
     */
    private void attachObjectCaches() {
        // Each class is registered with the cache even when its dao is missing; only the dao
        // hookup is skipped in that case.
        for (Class<?> clazz : CACHED_CLASSES) {
            mOriginalCache.registerClass(clazz);
            Dao<?, ?> dao = MailContentProvider.getDao(mApplicationContext, clazz);
            if (dao != null) {
                try {
                    dao.setObjectCache(mOriginalCache);
                } catch (SQLException e) {
                    // A failed hookup is only printed: that dao then works without the shared
                    // cache, and initialization carries on.
                    e.printStackTrace();
                }
            }
        }
        // the indexes the UI-side caches answer queries from (search, thread messages)
        mOriginalCache.registerIndexHolder(MailMessage.class, new MailMessageCacheMap.MailMessageIndexHolder());
        mOriginalCache.registerIndexHolder(MailThreadRepresentation.class,
                new MailThreadRepresentationCache.MailThreadRepresentationIndexHolder());
    }

    private void startInitialization() {
        // The prefetcher listener is made here, on the main thread, so a notify method that runs
        // before start-up finds it null and does nothing.
        mPrefetcherListener = new PrefetcherStateListener(this);
        // The completion callback leads to onInitialized; until it fires, isInitialized is false
        // and added listeners wait.
        submitRequest(createInitializationCommand(), new CommandCompleteCallback() {
            @Override
            public void onCommandComplete(CommandResult cmd) {
                onInitialized(cmd);
            }
        });
    }

    /**
     * Runs on the main thread once the stored accounts are loaded: the last active account is
     * selected again and the waiting listeners run.
     */
    private void onInitialized(CommandResult cmd) {
        // Only a command that implements the interface can report the flag; any other command
        // leaves it at its previous value, which is true at start.
        if (cmd instanceof DataManagerInitializationCommand) {
            mAllAccountsInAccountManager = ((DataManagerInitializationCommand) cmd).getAllAccountsInAccountManager();
        }
        // An account selected before loading finished is kept. The stored login only fills an
        // empty context, and a login the cache does not know leaves it empty.
        if (mLoginOriginal != null && mMailboxContext.getProfile() == null) {
            MailboxProfile profile = getAccount(mLoginOriginal);
            if (profile != null) {
                setAccount(profile);
            }
        }
        // Set before the listeners run, so a listener that registers another one has that one run
        // at once instead of queued.
        mInitialized = true;
        // The loop walks a snapshot of the copy-on-write list, and each entry is removed before it
        // runs, so no listener runs twice.
        for (Runnable listener : mInitializedListeners) {
            mInitializedListeners.remove(listener);
            listener.run();
        }
    }

    @NonNull
    protected CommandResult<?, ?> createInitializationCommand() {
        // The default start-up command refreshes accounts with an empty list; subclasses override
        // it to return their own command.
        return new RefreshAccounts(mApplicationContext, Collections.<MailboxProfile>emptyList());
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void addInitializedListener(Runnable listener) {
        // Once initialization is done the listener runs at once, on the caller's thread; before
        // that it runs later on the main thread from onInitialized.
        if (mInitialized) {
            listener.run();
        } else {
            mInitializedListeners.add(listener);
        }
    }

    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    @Override
    public Application getApplicationContext() {
        return mApplicationContext;
    }

    public MailCache getCache() {
        return mMailCache;
    }

    protected DoubledObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    public void clearCache() {
        mOriginalCache.clearAll();
        mMailCache.clearAll();
    }

    @Override
    public MailboxProfile getAccount(@NotNull String login) {
        // Answers from the accounts cache only, so the result is null for a login the cache does
        // not hold.
        return mMailCache.getAccountsCache().get(login);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        return mMailCache.getAccountsCache().getAll();
    }

    public boolean hasMyComAccount(Activity activity) {
        // True when at least one account has the SMS type; false when none does or there are no
        // accounts.
        for (MailboxProfile profile : getAccounts()) {
            if (profile.getType() == Authenticator.Type.SMS) {
                return true;
            }
        }
        return false;
    }

    /**
     * A snapshot of the current context; changing its folder does not change the manager's.
     */
    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext.getCopy();
    }

    protected MailboxContext getMailboxContextOrigin() {
        // The live context itself, for subclasses that must change it; unlike getMailboxContext,
        // it is not a copy.
        return mMailboxContext;
    }

    @Override
    public void setAccount(MailboxProfile profile) {
        // Read before the replacement so that the change test below compares against the old
        // account.
        MailboxProfile previous = mMailboxContext.getProfile();
        mMailboxContext.setProfile(profile);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).edit();
        if (profile == null) {
            editor.remove(PREF_CURRENT_LOGIN);
        } else {
            editor.putString(PREF_CURRENT_LOGIN, profile.getLogin());
            // Updates only an account already in the cache; a profile the cache does not know is
            // not added here.
            if (mMailCache.getAccountsCache().get(profile.getLogin()) != null) {
                // Keeps the cached account in step with a switched transport or type.
                mMailCache.getAccountsCache().update(profile);
            }
        }
        editor.apply();
        // The profile-change hook runs only when the new profile differs by equals from the old
        // one. Selecting the same account again skips it but still notifies the context listeners.
        if (profile != null && !profile.equals(previous)) {
            notifyProfileChanged(profile);
        }
        // With no account left there is no mailbox for the screens to follow.
        if (profile != null) {
            notifyContextChanged();
        }
    }

    @Override
    public void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException {
        // The access check throws before anything changes, so on failure the current account and
        // the stored login stay as they were.
        new AuthAccess(mApplicationContext, new BaseMailboxContext(profile)).checkAccess();
        setAccount(profile);
    }

    protected void notifyProfileChanged(MailboxProfile profile) {
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onProfileChanged();
        }
    }

    @Override
    public void setFolderId(long folderId) {
        // The screens follow a change of folder only; the same folder again changes nothing.
        if (folderId == getCurrentFolderId()) {
            return;
        }
        // The folder is stored before the prefetcher and the listeners run, so both see the new
        // id.
        mMailboxContext.setFolder(folderId);
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onFolderChanged(getMailboxContext());
        }
        notifyContextChanged();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    /**
     * Falls back to the inbox when the selected real folder is gone from the current account.
     */
    protected void ensureExistingFolderSelected() {
        MailboxProfile profile = mMailboxContext.getProfile();
        long folderId = getCurrentFolderId();
        // Nothing is done without an account, and virtual folders are never checked against the
        // cache.
        if (profile != null && !MailBoxFolder.isVirtual(folderId)
                && mMailCache.getFoldersCache().get(folderId, profile.getLogin()) == null) {
            // Goes through setFolderId so that the prefetcher and the context listeners hear of
            // the fallback.
            setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        }
    }

    private void notifyContextChanged() {
        // One snapshot is made and shared by all listeners, so each of them sees the same account
        // and folder.
        MailboxContext context = getMailboxContext();
        for (ContextChangedListener listener : mContextChangedListeners) {
            listener.onContextChanged(context);
        }
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    @Override
    public <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params) {
        MailboxProfile profile = getAccount(login);
        // Asks a context built for that account alone; the result is false when the login is
        // unknown.
        return profile != null && new BaseMailboxContext(profile).isFeatureSupported(feature, params);
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        // False when there is no current account, without asking about the feature.
        return mMailboxContext.getProfile() != null && getMailboxContext().isFeatureSupported(feature, params);
    }

    /**
     * The archive action is offered where the account is a Google one that has an "all mail"
     * folder.
     */
    public boolean needArchiveAction() {
        MailboxProfile profile = mMailboxContext.getProfile();
        // No account, or an account without a type, means no archive action.
        if (profile == null || profile.getType() == null) {
            return false;
        }
        // Whether the cache holds the folder with the archive id for this account's login.
        boolean hasAllMailFolder =
                mMailCache.getFoldersCache().get(MailBoxFolder.FOLDER_ID_ARCHIVE, profile.getLogin()) != null;
        return isFeatureSupported(MailFeature.GOOGLE_ARCHIVE_ACTION,
                new MailFeature.GoogleArchiveParams(hasAllMailFolder, profile.getType().toString()));
    }

    public boolean showArchiveActionInCurrentFolder() {
        // The action is hidden while the archive folder itself is shown.
        return needArchiveAction() && getCurrentFolderId() != MailBoxFolder.FOLDER_ID_ARCHIVE;
    }

    protected MailboxAccessChecker getAccessChecker() {
        // Makes a fresh checker on each call, built on a snapshot of the current context.
        return new MailboxAccessChecker(mApplicationContext, getMailboxContext(), this);
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        // checkDataManagerAccess runs first, and the checker it returns then checks authorization;
        // either step may throw.
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
    }

    public void checkPinAccess() throws AccessibilityException {
        getAccessChecker().checkPinAccess();
    }

    @Override
    public PushFilterEditor getPushFilterEditor() {
        // Created on the first call and reused after that.
        if (mPushFilterEditor == null) {
            mPushFilterEditor = new PushFilterEditor(mApplicationContext, this);
        }
        return mPushFilterEditor;
    }

    public void setUnreadCount(Context context, String login, int count) {
        // A later count for the same login replaces the earlier one.
        mUnreadCounts.put(login, count);
        // the launcher badge shows the unread total of all accounts
        BadgeManager.update(context, getAccountsUnreadCount());
        // set by database commands on their threads; the screens hear of it on the main thread
        postResourceChanged(MailboxProfile.getContentUri(login));
    }

    public int getAccountUnreadCount(String login) {
        Integer count = mUnreadCounts.get(login);
        // A login that was never reported counts as 0.
        return count == null ? 0 : count;
    }

    public int getAccountsUnreadCount() {
        int total = 0;
        // Sums only the accounts still listed: with stored counts a=3 and b=2 and only account a
        // left, the total is 3.
        for (MailboxProfile profile : getAccounts()) {
            total += getAccountUnreadCount(profile.getLogin());
        }
        return total;
    }

    /**
     * Unread messages of the folders that are counted in the account badge: spam, trash, drafts
     * and sent are left out.
     */
    public int getTotalUnreadCount(List<MailBoxFolder> folders) {
        int total = 0;
        for (MailBoxFolder folder : folders) {
            long id = folder.getId();
            // Example: an inbox with 4 unread, spam with 7 and trash with 2 add up to 4.
            if (id != MailBoxFolder.FOLDER_ID_SPAM && id != MailBoxFolder.FOLDER_ID_TRASH
                    && id != MailBoxFolder.FOLDER_ID_DRAFTS && id != MailBoxFolder.FOLDER_ID_SENT) {
                total += folder.getUnreadMessagesCount();
            }
        }
        return total;
    }

    public void submitRequest(CommandResult<?, ?> command) {
        // Commands go to the shared request queue; the three overloads differ only in the
        // callbacks they pass on.
        RequestArbitor.from(mApplicationContext).enqueue(command);
    }

    public void submitRequest(CommandResult<?, ?> command, CommandCompleteCallback callback) {
        RequestArbitor.from(mApplicationContext).enqueue(command, callback);
    }

    public void submitRequest(SimultaneousCommandGroup command, CommandCompleteCallback callback,
                              SingleCompletionListener singleCallback) {
        RequestArbitor.from(mApplicationContext).enqueue(command, callback, singleCallback);
    }

    protected void cancelRequests() {
        // Cancels everything queued first, then the prefetcher's own work.
        RequestArbitor.from(mApplicationContext).cancelAll();
        if (mPrefetcherListener != null) {
            mPrefetcherListener.cancel();
        }
    }

    protected void onLogout() {
        // Clears the folder logins in the live context before the prefetcher is told of the
        // logout.
        mMailboxContext.clearFolderLogins();
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onLogout();
        }
    }

    protected void clearContactShortcuts() {
        // Contact shortcuts exist from API 25 (N_MR1) on, so older systems skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            new LocalContactsWriter(mApplicationContext).removeContactShortcuts();
        }
    }

    public void postResourceChanged(final Uri uri) {
        // Notification is deferred to the main looper, so callers on any thread may post while
        // observers always run on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }

    public void postResourceInvalidated(final Uri uri) {
        // Same main-thread hand-off as postResourceChanged, for invalidation.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceInvalidated(uri);
            }
        });
    }

    public void onThreadLoaded(String threadId) {
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onThreadLoaded(threadId);
        }
    }

    public void onEmailBodyLoaded(MailMessageContent content) {
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onEmailBodyLoaded(content);
        }
    }

    public void prefetchMailContents(List<String> mailIds) {
        if (mPrefetcherListener != null) {
            mPrefetcherListener.onSnippetsPrefetch(mailIds);
        }
    }

    /**
     * Tells the prefetcher the arrival time of the newest cached message of the refreshed folder.
     */
    public void prefetchOnCheckNew(Long folderId) {
        if (mPrefetcherListener == null || folderId == null) {
            return;
        }
        long lastArrived = 0;
        // The date of the last returned message that has a date wins; when no message has one, the
        // value stays 0.
        for (MailMessage message : mMailCache.getMailHeadersCache().getAll(folderId, 1)) {
            if (message.getDate() != null) {
                lastArrived = message.getDate().getTime();
            }
        }
        mPrefetcherListener.onCheckNew(lastArrived);
    }

    /**
     * Hands the current account's session cookie to the web views.
     */
    public void setUpSessionInBrowser() {
        final MailboxProfile profile = mMailboxContext.getProfile();
        // Only a login with an '@' has a domain to set the cookie for.
        if (profile == null || profile.getLogin() == null || !profile.getLogin().contains("@")) {
            return;
        }
        new AsyncTask<Void, Void, Session>() {
            @Override
            protected Session doInBackground(Void... params) {
                // The cookie is read off the main thread, and the result comes back to
                // onPostExecute on the main thread.
                return MpopCookieHelper.readCurrentCookie(mApplicationContext);
            }

            @Override
            protected void onPostExecute(Session session) {
                if (session != null && session.getCookieValue() != null) {
                    String domain = profile.getLogin().substring(profile.getLogin().indexOf('@') + 1);
                    // The cookie is set for that domain under the name written in the string, with
                    // the session's value.
                    CookieManager.getInstance().setCookie(domain, "Mpop=" + session.getCookieValue());
                }
            }
        }.execute();
    }

    public abstract void updateLocalPushPollingPeriod(@NonNull Configuration config);

    /**
     * Back within the PIN timeout: unlocked again until the app is left.
     */
    @Override
    public void onForeground(Activity firstActivity) {
        try {
            // checkAccess throws when access is locked; only when it passes is the last-entered
            // time reset.
            new PinAccess(mApplicationContext).checkAccess();
            ProtectionSettingsActivity.resetLastEnteredTime(mApplicationContext);
        } catch (PinAccess.PinAccessException e) {
            // the screen that comes up asks for the PIN
        }
    }

    /**
     * Left unlocked: the PIN timeout counts from now.
     */
    @Override
    public void onBackground(Activity lastActivity) {
        // The time is stored only while the value is -1, so an earlier mark is never moved
        // forward.
        if (ProtectionSettingsActivity.getLastEnteredTime(mApplicationContext) == -1) {
            ProtectionSettingsActivity.setLastEnteredTime(mApplicationContext, SystemClock.elapsedRealtime());
        }
    }

    /**
     * The start-up command reports whether every stored account is also in the account manager.
     */
    public interface DataManagerInitializationCommand {
        boolean getAllAccountsInAccountManager();
    }
}
