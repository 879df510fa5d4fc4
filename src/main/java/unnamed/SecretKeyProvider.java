/*
 * Keys are looked up and removed by name; getting a key also takes a Context.
 */
package unnamed;

import android.content.Context;

import javax.crypto.SecretKey;

/**
 * Supplies the key that the stored pin is encrypted with.
 */
public interface SecretKeyProvider {
    SecretKey getSecretKey(String encryptionKeyName, Context context);

    void remove(String encryptionKeyName);
}
