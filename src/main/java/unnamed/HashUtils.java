/*
 * Hashes text with MD5 into a 32-character lowercase hex string. md5OrNull wraps this without
 * throwing: it returns null for null or empty text and when MD5 is unavailable.
 */
package unnamed;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.util.log.Log;

public abstract class HashUtils {

    private static final Log log = Log.getLog(HashUtils.class);

    public static final String md5Hex(String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The bytes are taken in the platform default charset.
        md.update(message.getBytes(Charset.defaultCharset()));
        byte[] digest = md.digest();

        StringBuffer buf = new StringBuffer();
        for (int x = 0; x < digest.length; x++) {
            // Masking maps a signed byte such as -1 to 255, printed as 'ff'; a one-digit value
            // such as 10 is padded to '0a'.
            int b = digest[x] & 0xff;
            String hexString = Integer.toHexString(b);
            if(hexString.length() == 1) hexString = new StringBuffer().append("0").append(hexString).toString();
            buf.append(hexString);
        }
        return buf.toString();
    }

	public static String md5OrNull(String text){
		return TextUtils.isEmpty(text) ? null : md5Safe(text);
	}
	private static String md5Safe(String text){
		try {
			return md5Hex(text);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
