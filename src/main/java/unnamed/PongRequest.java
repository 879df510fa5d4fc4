/*
 * Host description for a pong request. The target URL comes fully formed from the caller. User
 * agent, platform parameters and signing are all delegated to a mail API host created from the
 * context.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;

/**
 * Host of a pong: the URL a push named, which already holds everything the server needs; the
 * user agent and platform params are those of the mail API.
 */
public class PongRequest implements HostProvider {

    private final HostProvider mApiHost;
    private final Uri mUri;

    public PongRequest(Context context, Uri.Builder urlBuilder) {
        mApiHost = MailApiInterfaceProvider.createMailApiHost(context);
        // Built once here; getUrlBuilder hands out a fresh builder on each call, so callers adding
        // parameters never change the stored URI.
        mUri = urlBuilder.build();
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        return mUri.buildUpon();
    }

    @Override
    public String getUserAgent() {
        return mApiHost.getUserAgent();
    }

    @Override
    public void getPlatformSpecificParams(Uri.Builder builder) {
        mApiHost.getPlatformSpecificParams(builder);
    }

    @Override
    public void sign(Uri.Builder builder, Signer signer) {
        mApiHost.sign(builder, signer);
    }
}
