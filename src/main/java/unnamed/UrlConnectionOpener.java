/*
 * Opens an HttpURLConnection for a URL, reporting failures as IOException.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface UrlConnectionOpener {
		HttpURLConnection openConnection(URL url) throws IOException;

}
