package unnamed;

/**
 * Told how a fingerprint unlock went.
 */
public interface FingerprintListener {
    void onFingerprintSuccess();

    void onFingerprintFailed();

    void onFingerprintReset();
}
