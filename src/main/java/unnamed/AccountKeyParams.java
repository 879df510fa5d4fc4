package unnamed;

/**
 * A key, such as a thread id, within one account.
 */
public class AccountKeyParams<K> {

    private final K mKey;
    private final String mAccount;

    public AccountKeyParams(K key, String account) {
        mKey = key;
        mAccount = account;
    }

    public K getKey() {
        return mKey;
    }

    public String getAccount() {
        return mAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountKeyParams<?> that = (AccountKeyParams<?>) o;
        return (mKey != null ? mKey.equals(that.mKey) : that.mKey == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
    }

    @Override
    public int hashCode() {
        int result = mKey != null ? mKey.hashCode() : 0;
        return 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
    }
}
