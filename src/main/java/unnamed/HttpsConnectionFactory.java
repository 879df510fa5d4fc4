/*
 * Opens HTTP connections only for https URLs, with fixed timeouts of 15 s to connect and 10 s to
 * read, through one shared instance.
 */
package unnamed;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class HttpsConnectionFactory implements HttpConnectionFactory {

    public static final HttpsConnectionFactory INSTANCE = new HttpsConnectionFactory();

    private static final int connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int readTimeoutMs = (int) TimeUnit.SECONDS.toMillis(10);

    private HttpsConnectionFactory() {
    }

    @Override
    @NonNull
    public HttpURLConnection openConnection(@NonNull Uri url) throws IOException {
        ArgumentChecks.checkNotNull(url, "url must not be null");
        // Any other scheme, http included, fails the argument check before a connection is
        // created.
        ArgumentChecks.checkArgument("https".equals(url.getScheme()), "only https connections are permitted");
        final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // Redirects are returned to the caller rather than followed, so the connection never
        // silently moves to another URL.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
