/*
 * Checks that an installed package is signed as the trusted-packages asset says. The asset is read
 * and parsed once, lazily, into a map from package name to lower-case hex digests. Each check
 * hashes the package's signing certificates with SHA-256 and looks for any of them in that
 * package's set, and failures come back as the two checked exceptions.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells whether an app may be trusted: the asset file names the trusted packages with the
 * SHA-256 digests (hex) of their signing certificates, {"package": ["digest", ...]}. A package
 * the file does not name is an {@link UnknownPackage}; one whose certificates match none of its
 * digests an {@link InvalidCertificate}.
 */
@LogConfig(logLevel = Level.D, logTag = "CertificateChecker")
public class CertificateChecker {

    private static final Log LOG = Log.getLog(CertificateChecker.class);

    public static class UnknownPackage extends Exception {
        private static final long serialVersionUID = 4715328416725095721L;

        public UnknownPackage(String packageName) {
            super("unknown package " + packageName);
        }
    }

    public static class InvalidCertificate extends Exception {
        private static final long serialVersionUID = -6047785342117932046L;

        public InvalidCertificate(String packageName) {
            super("invalid certificate of " + packageName);
        }
    }

    private final Context mContext;
    private final String mAssetName;
    /**
     * Null until the first check; after that it holds the parsed asset for the checker's lifetime.
     */
    private Map<String, Set<String>> mTrusted;

    public CertificateChecker(Context context, String assetName) {
        mContext = context;
        mAssetName = assetName;
    }

    public void checkPackage(String packageName) throws UnknownPackage, InvalidCertificate {
        Set<String> digests = getTrusted().get(packageName);
        if (digests == null) {
            throw new UnknownPackage(packageName);
        }
        PackageInfo info;
        try {
            // A package named in the asset but not installed is reported as an invalid
            // certificate, not as unknown.
            info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new InvalidCertificate(packageName);
        }
        if (info.signatures != null) {
            // One matching certificate is enough; a null signature array falls through to
            // InvalidCertificate.
            for (Signature signature : info.signatures) {
                if (digests.contains(sha256Hex(signature.toByteArray()))) {
                    return;
                }
            }
        }
        throw new InvalidCertificate(packageName);
    }

    /**
     * Synchronized so that concurrent first checks read and parse the asset only once.
     */
    private synchronized Map<String, Set<String>> getTrusted() {
        if (mTrusted == null) {
            mTrusted = readTrusted();
        }
        return mTrusted;
    }

    private Map<String, Set<String>> readTrusted() {
        Map<String, Set<String>> trusted = new HashMap<>();
        try {
            JSONObject json = new JSONObject(readAsset());
            Iterator<String> packages = json.keys();
            while (packages.hasNext()) {
                String packageName = packages.next();
                JSONArray array = json.getJSONArray(packageName);
                Set<String> digests = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    // Digests are lower-cased with Locale.US to match sha256Hex, so "AB12" and
                    // "ab12" in the asset count as the same digest.
                    digests.add(array.getString(i).toLowerCase(Locale.US));
                }
                trusted.put(packageName, digests);
            }
        } catch (IOException | JSONException e) {
            // On a read or parse error, the packages stored before it are kept and the rest are
            // missing. That map is cached, so the missing packages are reported unknown from then
            // on. A value that is not an array also stops the loop here.
            LOG.e("can't read " + mAssetName, e);
        }
        return trusted;
    }

    private String readAsset() throws IOException {
        InputStream in = mContext.getAssets().open(mAssetName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The asset is decoded as UTF-8 only after all bytes are in, so a multi-byte character
            // split across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255 so each byte gives exactly two
                // digits; for example, -1 gives 255, written "ff". The 32 digest bytes give 64
                // characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support SHA-256, so this path is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
