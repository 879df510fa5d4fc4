/*
 * A single-method interface: an implementation opens an HttpURLConnection for the URI or throws
 * IOException.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens HTTP connections for a URI.
 */
public interface HttpConnectionFactory {

    HttpURLConnection openConnection(Uri uri) throws IOException;
}
