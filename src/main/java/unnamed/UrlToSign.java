/*
 * Holds one Uri, fixed at construction, to meet HostProvider.Signer; toString prints that Uri, or
 * "null" when it was built with null.
 */
package unnamed;

import android.net.Uri;

/**
 * The finished request URL handed to {@link HostProvider#sign}.
 */
public class UrlToSign implements HostProvider.Signer {

    private final Uri mUri;

    public UrlToSign(Uri uri) {
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return String.valueOf(mUri);
    }
}
