/*
 * Only a contract. sign receives both the builder and a Signer, so an implementation can add its
 * signature to the builder while reading the complete URL from the signer.
 */
package unnamed;

import android.net.Uri;

/**
 * Gives a server command its base URL, its User-Agent and the platform params, and signs the
 * finished URL.
 */
public interface HostProvider {

    /**
     * The URL (with every param already in it) that a provider may sign.
     */
    interface Signer {
        Uri getUri();
    }

    Uri.Builder getUrlBuilder();

    String getUserAgent();

    /**
     * Adds the params to the given builder instead of returning them.
     */
    void getPlatformSpecificParams(Uri.Builder builder);

    void sign(Uri.Builder builder, Signer signer);
}
