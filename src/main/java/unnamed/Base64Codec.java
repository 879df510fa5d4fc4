/*
 * Wraps the platform Base64 codec: decode accepts any line breaks, and encode writes one unbroken
 * line with padding.
 */
package unnamed;

import android.util.Base64;

/**
 * Standard Base64 with padding, as the stored values were written.
 */
public class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] decode(String value) {
        // DEFAULT decoding skips line breaks, so values stored wrapped or unwrapped both decode.
        return Base64.decode(value, Base64.DEFAULT);
    }

    public static String encode(byte[] value) {
        // NO_WRAP keeps the output on one line, with no trailing newline.
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }
}
