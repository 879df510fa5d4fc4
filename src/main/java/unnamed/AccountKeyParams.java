/*
 * Pairs a key with an account name through FilterKey; getKey returns the stored id.
 */
package unnamed;

/**
 * A key, such as a thread id, within one account.
 */
public class AccountKeyParams<K> extends FilterKey<K> {

    public AccountKeyParams(K key, String account) {
        super(key, account);
    }

    public K getKey() {
        return getId();
    }
}
