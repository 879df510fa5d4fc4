/*
 * Opens HTTP connections through UrlConnectionHelper, whose init runs once, when this class is
 * first loaded.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionFactory {
    static {
        UrlConnectionHelper.init();
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        return UrlConnectionHelper.openConnection(url);
    }
}
