package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns an attachment name into a name every file system accepts: characters other than letters,
 * digits and ".-*_" are percent-encoded as UTF-8.
 */
public class FileNameEncoder {

    private FileNameEncoder() {
    }

    public static String encode(String fileName) {
        if (fileName == null) {
            return "";
        }
        try {
            return URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
