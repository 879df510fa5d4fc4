/*
 * Mirrors the system AccountManager calls the app uses and adds three hooks:
 * prepareCredentialsUpdate before a re-sign-in, ensureInitialized before the first listing, and
 * reset to drop whatever an implementation caches. In AbstractAccountManager, getAccounts(type) is
 * a fixed alias of getAccountsByType and the two-argument removeAccount passes a null handler.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The app's view of the system AccountManager. Every account operation of the app goes through
 * one instance held by the application, so that caching and ordering stay in one place.
 */
public interface AccountManagerWrapper {

    AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
                                            Handler handler);

    boolean addAccountExplicitly(Account account, String password, Bundle userData);

    Account[] getAccounts();

    /**
     * Returns the same as getAccountsByType; both names exist side by side.
     */
    Account[] getAccounts(String type);

    Account[] getAccountsByType(String type);

    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                              AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Blocking; null when no token can be had for the account.
     */
    String getAuthToken(Account account, String authTokenType);

    String peekAuthToken(Account account, String authTokenType);

    /**
     * Takes the token value rather than an account, so the caller must still hold the stale token
     * it was given.
     */
    void invalidateAuthToken(String accountType, String authToken);

    void setAuthToken(Account account, String authTokenType, String authToken);

    String getPassword(Account account);

    void setPassword(Account account, String password);

    void clearPassword(Account account);

    String getUserData(Account account, String key);

    void setUserData(Account account, String key, String value);

    /**
     * Of the three removals, only the activity overload makes AbstractAccountManager call reset
     * first.
     */
    AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler);

    void removeAccount(Account account, AccountManagerCallback<Boolean> callback);

    /**
     * Removes the account; the activity may be asked to confirm the removal.
     */
    AccountManagerFuture<Bundle> removeAccount(Account account, String authTokenType, Bundle options, Activity activity,
                                               AccountManagerCallback<Bundle> callback, Handler handler);

    AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity,
                                                   AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Called before credentials of the account are asked again, so no stale data is served while
     * the user signs in.
     */
    void prepareCredentialsUpdate(Account account);

    /**
     * Loads the accounts once, before the first caller lists them.
     */
    void ensureInitialized();

    /**
     * Drops whatever an implementation caches; AbstractAccountManager's own version is empty and
     * is called from ensureInitialized, prepareCredentialsUpdate and the activity removal.
     */
    void reset();
}
