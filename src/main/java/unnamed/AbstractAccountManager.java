/*
 * Forwards each wrapper call to the system AccountManager, fetched again from the stored context
 * on every use. Subclasses that cache account data override reset, which this class calls before a
 * removal through the activity overload, before a credentials update, and on the first
 * ensureInitialized. setUserData reports each write through notifyUserDataChanged, which here only
 * logs, so a subclass can update its cache there. The blocking getAuthToken turns every expected
 * failure into null.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the app's account managers: by default the calls of {@link AccountManagerWrapper} go
 * directly to the system AccountManager.
 */
@LogConfig(logLevel = Level.D, logTag = "AbstractAccountManager")
public abstract class AbstractAccountManager implements AccountManagerWrapper {

    private static final Log LOG = Log.getLog(AbstractAccountManager.class);

    private final Context mContext;
    /**
     * Set by the first ensureInitialized and never cleared, not even by reset, since it is
     * private; initialization thus happens once per instance.
     */
    private volatile boolean mInitialized;

    public AbstractAccountManager(Context context) {
        // Prefers the application context so the wrapper does not hold an activity; the given
        // context is kept only when no application context is returned.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static List<Account> toAccountList(Account[] accounts) {
        // A null array gives an empty list, and the result is a fresh ArrayList, so callers may
        // add to it or remove from it, which the fixed-size Arrays.asList view alone would not
        // allow.
        return accounts == null ? new ArrayList<Account>() : new ArrayList<>(Arrays.asList(accounts));
    }

    protected AccountManager getSystemAccountManager() {
        return AccountManager.get(mContext);
    }

    protected Context getContext() {
        return mContext;
    }

    protected void notifyUserDataChanged(Account account, String key, String value) {
        // Only the key and the account name are logged, never the value.
        LOG.d("user data changed: " + key + " of " + account.name);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                    Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
                                                    Handler handler) {
        return getSystemAccountManager().addAccount(accountType, authTokenType, requiredFeatures, options, activity,
                callback, handler);
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        return getSystemAccountManager().addAccountExplicitly(account, password, userData);
    }

    @Override
    public Account[] getAccounts() {
        return getSystemAccountManager().getAccounts();
    }

    @Override
    public final Account[] getAccounts(String type) {
        // Final, so a subclass that overrides getAccountsByType changes both spellings at once.
        return getAccountsByType(type);
    }

    @Override
    public Account[] getAccountsByType(String type) {
        return getSystemAccountManager().getAccountsByType(type);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                     AccountManagerCallback<Bundle> callback, Handler handler) {
        // With an activity the system starts the sign-in screen itself when the authenticator
        // asks for one.
        return getSystemAccountManager().getAuthToken(account, authTokenType, options, activity, callback, handler);
    }

    @Override
    public String getAuthToken(Account account, String authTokenType) {
        try {
            // With notifyAuthFailure false the system posts no sign-in notification; when the
            // authenticator needs the user, the bundle holds an intent and no token, so the lookup
            // below returns null. getResult blocks until the answer arrives, so this call must not
            // be made on the main thread.
            Bundle result = getAuthToken(account, authTokenType, null, false, null, null).getResult();
            return result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            // Only these three failures become null; a runtime exception from the future still
            // reaches the caller.
            LOG.w("no token for " + account.name, e);
            return null;
        }
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                      boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
                                                      Handler handler) {
        return getSystemAccountManager().getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        return getSystemAccountManager().peekAuthToken(account, authTokenType);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        getSystemAccountManager().invalidateAuthToken(accountType, authToken);
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        getSystemAccountManager().setAuthToken(account, authTokenType, authToken);
    }

    @Override
    public String getPassword(Account account) {
        return getSystemAccountManager().getPassword(account);
    }

    @Override
    public void setPassword(Account account, String password) {
        getSystemAccountManager().setPassword(account, password);
    }

    @Override
    public void clearPassword(Account account) {
        getSystemAccountManager().clearPassword(account);
    }

    @Override
    public String getUserData(Account account, String key) {
        return getSystemAccountManager().getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        getSystemAccountManager().setUserData(account, key, value);
        // The notification comes after the system write, so a subclass reading the key back inside
        // it sees the new value.
        notifyUserDataChanged(account, key, value);
    }

    @Override
    public final void removeAccount(Account account, AccountManagerCallback<Boolean> callback) {
        // A null handler makes the system run the callback on the main thread.
        removeAccount(account, callback, null);
    }

    @Override
    public AccountManagerFuture<Bundle> removeAccount(Account account, String authTokenType, Bundle options,
                                                      Activity activity, AccountManagerCallback<Bundle> callback,
                                                      Handler handler) {
        // Cached accounts must not outlive the removal.
        reset();
        // The token type and options are not forwarded; the system call gets only the account,
        // activity, callback and handler.
        return getSystemAccountManager().removeAccount(account, activity, callback, handler);
    }

    @SuppressWarnings("deprecation")
    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                                                        Handler handler) {
        // This older, deprecated system call takes no activity; unlike the overload above it does
        // not call reset.
        return getSystemAccountManager().removeAccount(account, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
                                                           Activity activity, AccountManagerCallback<Bundle> callback,
                                                           Handler handler) {
        return getSystemAccountManager().updateCredentials(account, authTokenType, options, activity, callback, handler);
    }

    @Override
    public void prepareCredentialsUpdate(Account account) {
        // The sign-in screen writes new credentials and user data; cached values must not outlive
        // it.
        reset();
    }

    @Override
    public void ensureInitialized() {
        if (!mInitialized) {
            // The flag is raised before reset runs, so a reset that calls ensureInitialized again
            // does not recurse.
            mInitialized = true;
            reset();
        }
    }

    /**
     * Empty because this class keeps no cache; subclasses that hold accounts or user data override
     * it to drop them.
     */
    @Override
    public void reset() {
    }
}
