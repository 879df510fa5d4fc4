/*
 * Stores the protection settings in a private preferences file and checks pins against it. The pin
 * is stored only in encrypted form: encrypt runs it through DES in ECB mode with a key from the
 * chosen provider and stores the Base64 result. That mode uses no random IV, so the same pin
 * always gives the same text, and checkPin just encrypts the entered pin and compares strings.
 * onPinCodeChanged writes the stored value; clearPin removes it together with the related settings
 * and the key.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.KeyStore;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the app protection settings: the pin, encrypted with a key of the Android key store (or
 * the legacy key where that store is missing), whether fingerprint unlock is on, and the lock
 * timeout.
 */
@LogConfig(logLevel = Level.D, logTag = "PinStorage")
public class PinStorage implements PinManager, PinCallback {

    private static final String PREFS_NAME = "pin_storage";
    private static final String KEY_PIN = "pin";
    private static final String KEY_FINGERPRINT = "fingerprint_enabled";
    private static final String KEY_TIMEOUT = "pin_timeout";
    private static final String ENCRYPTION_KEY_NAME = "ru.pelraro.pin";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public PinStorage(Application context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public CheckPinStatus checkPin(PinCode pinCode) {
        // With no stored pin, every entry is INVALID rather than an error.
        String stored = mPreferences.getString(KEY_PIN, null);
        if (stored == null) {
            return CheckPinStatus.INVALID;
        }
        try {
            return stored.equals(encrypt(pinCode.getPin())) ? CheckPinStatus.VALID : CheckPinStatus.INVALID;
        } catch (GeneralSecurityException e) {
            return CheckPinStatus.ERROR;
        }
    }

    @Override
    public void onPinCodeChanged(PinCode pinCode) {
        try {
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so a following checkPin sees the new value.
            mPreferences.edit().putString(KEY_PIN, encrypt(pinCode.getPin())).apply();
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception, so a failure to encrypt reaches the caller
            // instead of silently leaving the old pin in place.
            throw new IllegalStateException("Cannot store the pin", e);
        }
    }

    public boolean isPinEnabled() {
        // Only the presence of the stored value is tested; its content is not checked.
        return mPreferences.contains(KEY_PIN);
    }

    public void clearPin() {
        // Fingerprint and timeout are cleared too, so turning protection on again starts from the
        // getters' defaults (false and null).
        mPreferences.edit().remove(KEY_PIN).remove(KEY_FINGERPRINT).remove(KEY_TIMEOUT).apply();
        getKeyProvider().remove(ENCRYPTION_KEY_NAME);
    }

    public boolean isFingerprintEnabled() {
        return mPreferences.getBoolean(KEY_FINGERPRINT, false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_FINGERPRINT, enabled).apply();
    }

    public String getPinTimeout() {
        return mPreferences.getString(KEY_TIMEOUT, null);
    }

    public void setPinTimeout(String timeout) {
        mPreferences.edit().putString(KEY_TIMEOUT, timeout).apply();
    }

    private String encrypt(String pin) throws GeneralSecurityException {
        SecretKey key = getKeyProvider().getSecretKey(ENCRYPTION_KEY_NAME, mContext);
        // A missing key makes checkPin return ERROR and makes onPinCodeChanged throw
        // IllegalStateException.
        if (key == null) {
            throw new GeneralSecurityException("No pin key");
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps the text free of line breaks, so the stored string and a freshly computed
        // one compare equal.
        return Base64.encodeToString(cipher.doFinal(pin.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * The key store key where the device has the Android key store, the legacy key elsewhere.
     */
    private SecretKeyProvider getKeyProvider() {
        // Chosen anew on every call by asking the PIN store for the key; any non-null key selects
        // that store.
        return KeyStore.PIN.getSecretKey(ENCRYPTION_KEY_NAME, mContext) != null ? KeyStore.PIN : KeyStore.LEGACY;
    }
}
