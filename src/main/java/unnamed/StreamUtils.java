/*
 * Static helper that closes several resources in one call without letting an IOException escape.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Closes each non-null closeable, ignoring errors.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // An IOException from one close does not stop the rest. A runtime exception
                    // does stop them, and leaves the later resources open.
                    closeable.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
