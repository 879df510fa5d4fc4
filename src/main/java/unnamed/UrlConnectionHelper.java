/*
 * Sets process-wide redirect following once through init. It opens HttpURLConnections with a 20 s
 * connect timeout and a 30 s read timeout.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's plain HTTP connections with the timeouts that the server commands use.
 */
public final class UrlConnectionHelper {

    /**
     * Both timeouts are in milliseconds: 20 * 1000 = 20,000 ms here and 30,000 ms below.
     */
    private static final int CONNECT_TIMEOUT = 20 * 1000;

    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Checked inside the synchronized init, so repeated calls after the first do nothing.
     */
    private static volatile boolean sInitialized;

    private UrlConnectionHelper() {
    }

    /**
     * Follows redirects for every connection of the process; called once before the first one.
     */
    public static synchronized void init() {
        if (!sInitialized) {
            // setFollowRedirects is static, so it changes the default for every HttpURLConnection
            // made afterwards, not only those from openConnection.
            HttpURLConnection.setFollowRedirects(true);
            sInitialized = true;
        }
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        // The cast holds only for http and https URLs; other schemes make it throw
        // ClassCastException. No connection is made yet, and the timeouts apply when the caller
        // connects.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }
}
