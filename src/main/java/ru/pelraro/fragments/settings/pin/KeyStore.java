/*
 * Supplies DES secret keys through two strategies behind SecretKeyProvider. PIN keeps an RSA key
 * pair in the Android Keystore under the given alias, creates it the first time that alias is
 * looked up, and builds a DES key from the entry; every failure along the way yields null rather
 * than an exception. LEGACY builds its DES key without the Keystore and ignores the alias and
 * context. PIN's remove deletes the alias, so the next lookup creates a fresh pair.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.Nullable;

import com.google.api.client.util.Charsets;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.security.auth.x500.X500Principal;

import unnamed.SecretKeyProvider;

public enum KeyStore implements SecretKeyProvider {
    PIN {
        // Name of the platform provider, used both to open the key store and to generate the pair
        // inside it.
        public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        // Returns null when the entry could not be loaded or is not a private-key entry, or when
        // any DES step fails.
        @Nullable
        @Override
        public SecretKey getSecretKey(String encryptionKeyName, Context context) {
            java.security.KeyStore.Entry entry = loadKeyEntry(context, encryptionKeyName);
            if (!(entry instanceof java.security.KeyStore.PrivateKeyEntry)) {
                return null;
            }
            java.security.KeyStore.PrivateKeyEntry pkEntry = (java.security.KeyStore.PrivateKeyEntry) entry;
            PrivateKey privateKey = pkEntry.getPrivateKey();
            byte[] key = privateKey.toString().getBytes(Charsets.UTF_8);
            DESKeySpec keySpec;
            try {
                keySpec = new DESKeySpec(key);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                return keyFactory.generateSecret(keySpec);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException
                    | InvalidKeyException ignored) {
            }
            return null;
        }

        // Lookup and creation share one path: a missing alias is generated, then read back from
        // the same store instance. Any exception from loading, generating or reading ends in null,
        // which getSecretKey turns into a null key.
        private java.security.KeyStore.Entry loadKeyEntry(Context context, String encryptionKeyName) {
            try {
                java.security.KeyStore keyStore = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android Keystore must be loaded, with no stream, before aliases can be
                // queried.
                keyStore.load(null);
                if (!keyStore.containsAlias(encryptionKeyName)) {
                    createKey(context, encryptionKeyName);
                }
                return keyStore.getEntry(encryptionKeyName, null);
            } catch (IOException | CertificateException | NoSuchAlgorithmException
                    | UnrecoverableEntryException | InvalidAlgorithmParameterException
                    | NoSuchProviderException | KeyStoreException ignored) {
            }
            return null;
        }

        // The certificate is valid from now until 999 years ahead, with serial 1 and a fixed
        // subject. KeyPairGeneratorSpec needs API 18, which is what the lint suppression covers.
        @SuppressLint("NewApi")
        AlgorithmParameterSpec getAlgorithmParameterSpec(Context context, String encryptionKeyName) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 999);

            return new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(encryptionKeyName)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(new X500Principal("CN=ru.pelraro.pin"))
                    .build();
        }

        // Generating the pair with the AndroidKeyStore provider stores it in the Keystore under
        // the spec's alias, so the returned pair itself is not kept.
        private void createKey(Context context, String encryptionKeyName)
                throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            kpg.initialize(getAlgorithmParameterSpec(context, encryptionKeyName));
            kpg.generateKeyPair();
        }

        // Does nothing when the alias is absent; failures are only logged.
        public void remove(String encryptionKeyName) {
            try {
                java.security.KeyStore keyStore = java.security.KeyStore.getInstance(ANDROID_KEY_STORE);
                keyStore.load(null);
                if (keyStore.containsAlias(encryptionKeyName)) {
                    keyStore.deleteEntry(encryptionKeyName);
                }
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                e.printStackTrace();
            }
        }
    },
    /**
     * Uses neither the alias nor the context.
     */
    LEGACY {
        @Override
        public SecretKey getSecretKey(String encryptionKeyName, Context context) {
            // placeholder key bytes
            byte[] arr = {0, 0, 0, 0, 0, 0, 0, 0};
            DESKeySpec keySpec;
            try {
                keySpec = new DESKeySpec(arr);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                return keyFactory.generateSecret(keySpec);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void remove(String encryptionKeyName) {

        }
    }
}
