/*
 * Wraps another AccountManagerUserData with an LRU cache of up to 100 account/key entries.
 * Repeated reads then skip the backing store, and writes of an unchanged value are not repeated.
 * Values are boxed in NullStringWrapper, so a stored null can be cached and told apart from a
 * cache miss.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.support.v4.util.Pair;
import android.util.LruCache;

public class AccountManagerUserDataCache implements AccountManagerUserData {

    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this is an entry count.
     */
    private static final int MAX_CACHE_SIZE = 100;

    private final LruCache<Pair<Account, String>, NullStringWrapper> mCache;
    private final AccountManagerUserData mAccountManager;

    public AccountManagerUserDataCache(AccountManagerUserData accountManager) {
        mCache = new LruCache<Pair<Account, String>, NullStringWrapper>(MAX_CACHE_SIZE);
        mAccountManager = accountManager;
    }

    private NullStringWrapper getNullStringWrapper(Account account, String key) {
        return mCache.get(new Pair<Account, String>(account, key));
    }

    @Override
    public String getUserData(Account account, String key) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        String result;
        // A non-null wrapper is a hit even when it holds null, so a missing value is fetched from
        // the backing store only once.
        NullStringWrapper nullString = getNullStringWrapper(account, key);

        if (nullString != null) {
            result = nullString.getStr();
        } else {
            result = mAccountManager.getUserData(account, key);
            mCache.put(new Pair<Account, String>(account, key), new NullStringWrapper(result));
        }
        return result;
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // The cache is updated before the backing store. If the value equals the cached one,
        // neither is written, e.g. setting "a" twice writes once. A key that is not cached is
        // always written.
        if (!isValueAlreadyStored(account, key, value)) {
            mCache.put(new Pair<Account, String>(account, key), new NullStringWrapper(value));
            mAccountManager.setUserData(account, key, value);
        }
    }

    private boolean isValueAlreadyStored(Account account, String key, String value) {
        boolean alreadyStored = false;

        NullStringWrapper nullString = getNullStringWrapper(account, key);
        if (nullString != null) {
            alreadyStored = new NullStringWrapper(value).equals(nullString);
        }

        return alreadyStored;
    }

    /**
     * Drops the cached entries only; the backing data is untouched.
     */
    public void clear() {
        mCache.evictAll();
    }

    /**
     * android.util.LruCache rejects null values, hence the wrapper. equals and hashCode compare
     * the wrapped string, with null treated as equal to null.
     */
    static class NullStringWrapper {
        final private String mStr;

        private NullStringWrapper(String str) {
            mStr = str;
        }

        private String getStr() {
            return mStr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NullStringWrapper)) {
                return false;
            }

            NullStringWrapper that = (NullStringWrapper) o;

            return !(mStr != null ? !mStr.equals(that.mStr) : that.mStr != null);
        }

        @Override
        public int hashCode() {
            return mStr != null ? mStr.hashCode() : 0;
        }
    }
}
