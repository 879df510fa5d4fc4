/*
 * Wraps the platform AccountManager with two in-memory caches: a per-type account set map and a
 * user-data cache, all guarded by one lock. Account reads are served from the cache when it is
 * non-empty and otherwise fetched from the system, then cached. User data always goes through
 * AccountManagerUserDataCache, and writes notify listeners. Removal clears every cache and wraps
 * the caller's callback so that the cache is rebuilt through reset once removal completes.
 * Password and auth token calls pass straight through to the system manager.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.AccountManagerUserDataCache;
import ru.pelraro.mailbox.content.AccountManagerUserDataNative;

public class CachedAccountManager extends AbstractAccountManager {
    /**
     * Single monitor for accountsByType, accountCache and the moments allAccountsCached is set, so
     * cache contents and the flag change together.
     */
    private final Object lock = new Object();

    private final Context context;
    private final AccountManagerUserDataCache accountCache;
    /**
     * Sets deduplicate accounts, so caching the same account twice keeps one entry.
     */
    private final Map<String, Set<Account>> accountsByType;
    /**
     * Volatile so getAccounts can test it without the lock; it becomes true only after a full
     * system fetch, and clearCache resets it.
     */
    private volatile boolean allAccountsCached;

    public CachedAccountManager(Context context) {
        super(context);
        this.context = context;
        accountCache = new AccountManagerUserDataCache(new AccountManagerUserDataNative(context));
        accountsByType = new HashMap<>();
    }

    public AccountManager getAccountManager() {
        return AccountManager.get(context.getApplicationContext());
    }

    @Deprecated
    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                                                       Handler handler) {
        // Caches are dropped first, so reads made while removal runs go to the system instead of
        // returning the departing account.
        clearCache();
        // flag the account as pending removal before the actual removal starts
        getAccountManager().setUserData(account, "mark_to_remove", "remove_it");
        // When removal finishes, the wrapper calls reset, which reloads every account, and only
        // then runs the caller's callback.
        return super.removeAccount(account, new CallbackWrapper<>(callback, this), handler);
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        boolean added = getAccountManager().addAccountExplicitly(account, password, extras);
        // An empty map means the next read will query the system anyway and pick up the new
        // account, so the cache is extended only when it already holds entries.
        if (added && !accountsByType.isEmpty()) {
            cacheAccount(account);
        }
        return added;
    }

    @Override
    public void reset() {
        refreshAccounts();
    }

    @Override
    public Account[] getAccountsByType(String type) {
        Account[] result = getCachedAccounts(type);
        // An empty cached result counts as a miss, so a type with no accounts hits the system on
        // every call.
        if (result.length == 0) {
            result = getAccountManager().getAccountsByType(type);
            cacheAccountsByType(result, type);
        }
        return result;
    }

    @Override
    public Account[] getAccounts() {
        // Until a full fetch has happened, per-type entries are ignored and the system is queried,
        // since they may cover only some types.
        Account[] result = allAccountsCached ? getAllCachedAccounts() : new Account[0];
        if (result.length == 0) {
            result = getAccountManager().getAccounts();
            // Caching and setting the flag under one lock keeps readers from seeing the flag
            // before the accounts are stored.
            synchronized (lock) {
                cacheAccounts(result);
                allAccountsCached = true;
            }
        }
        return result;
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        return getAccountManager().peekAuthToken(account, authTokenType);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        getAccountManager().invalidateAuthToken(accountType, authToken);
    }

    @Override
    public void setPassword(Account account, String password) {
        getAccountManager().setPassword(account, password);
    }

    @Override
    public String getPassword(Account account) {
        return getAccountManager().getPassword(account);
    }

    @Override
    public void clearPassword(Account account) {
        getAccountManager().clearPassword(account);
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        getAccountManager().setAuthToken(account, authTokenType, authToken);
    }

    @Override
    public String getUserData(Account account, String key) {
        synchronized (lock) {
            return accountCache.getUserData(account, key);
        }
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        synchronized (lock) {
            accountCache.setUserData(account, key, value);
            // Notification happens inside the lock, after the write, so listeners observe the new
            // value.
            notifyUserDataChanged(account, key, value);
        }
    }

    protected Account[] getCachedAccounts(String type) {
        synchronized (lock) {
            Set<Account> accounts = accountsByType.get(type);
            Account[] result;
            if (accounts != null) {
                // Returns a copy, so callers cannot change the cached set.
                result = accounts.toArray(new Account[accounts.size()]);
            } else {
                result = new Account[0];
            }
            return result;
        }
    }

    protected Account[] getAllCachedAccounts() {
        // The union is gathered under the lock, but the array is built after it is released.
        Set<Account> tmp = new HashSet<>();
        synchronized (lock) {
            for (Set<Account> accounts : accountsByType.values()) {
                tmp.addAll(accounts);
            }
        }
        return tmp.toArray(new Account[tmp.size()]);
    }

    protected void cacheAccount(Account account) {
        synchronized (lock) {
            Set<Account> accounts = accountsByType.get(account.type);
            if (accounts == null) {
                accounts = new HashSet<>();
                accountsByType.put(account.type, accounts);
            }
            accounts.add(account);
        }
    }

    protected void cacheAccountsByType(Account[] accounts, String type) {
        synchronized (lock) {
            // Null or empty arrays create no entry, so such types stay misses and are fetched
            // again next time.
            if (accounts != null && accounts.length != 0) {
                Set<Account> listAccounts = accountsByType.get(type);
                if (listAccounts == null) {
                    listAccounts = new HashSet<>(accounts.length);
                    accountsByType.put(type, listAccounts);
                }
                Collections.addAll(listAccounts, accounts);
            }
        }
    }

    protected void cacheAccounts(Account[] accounts) {
        synchronized (lock) {
            for (Account account : accounts) {
                // The nested synchronized in cacheAccount is reentrant on the same lock.
                cacheAccount(account);
            }
        }
    }

    public void clearCache() {
        synchronized (lock) {
            accountsByType.clear();
            allAccountsCached = false;
            // The user-data cache is cleared as well, so later getUserData calls refill it.
            accountCache.clear();
        }
    }

    protected void refreshAccounts() {
        // Holding the lock across clear and reload keeps locked readers from seeing the emptied
        // cache; the system fetch in getAccounts runs while the lock is held.
        synchronized (lock) {
            clearCache();
            getAccounts();
        }
    }

    /**
     * Adapter that refreshes the owner's cache before handing the future to the wrapped callback;
     * a null callback is allowed and only the refresh runs.
     */
    public static class CallbackWrapper<V> implements AccountManagerCallback<V> {
        private final AccountManagerCallback<V> callback;
        private final CachedAccountManager owner;

        public CallbackWrapper(AccountManagerCallback<V> callback, CachedAccountManager owner) {
            this.callback = callback;
            this.owner = owner;
        }

        @Override
        public void run(AccountManagerFuture<V> future) {
            owner.reset();
            if (callback != null) {
                callback.run(future);
            }
        }
    }
}
