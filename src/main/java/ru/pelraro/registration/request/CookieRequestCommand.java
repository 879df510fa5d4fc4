/*
 * Command whose params are a complete URL, and which reports success through getOkResult. It
 * replaces the host provider with one that builds the request address from that URL. User agent,
 * platform parameters and signing are still delegated to the default provider.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;

import unnamed.HostProvider;
import unnamed.SimpleServerCommand;

public class CookieRequestCommand extends SimpleServerCommand<String, SimpleServerCommand.Result> {

    public CookieRequestCommand(Context context, String url) {
        super(context, url);
    }

    public CookieRequestCommand(Context context, String url, HostProvider hostProvider) {
        super(context, url, hostProvider);
    }

    @NonNull
    @NotNull
    @Override
    protected SimpleServerCommand.Result onPostExecuteRequest(NetworkCommand.HttpResponse httpResponse) throws NetworkCommand.PostExecuteException {
        return getOkResult(httpResponse);
    }

    @NotNull
    @Override
    protected HostProvider getHostProvider() {
        // Each call wraps the superclass provider together with the URL params in a new
        // CookieHostProvider.
        return new CookieHostProvider(super.getHostProvider(), getParams());
    }

    static class CookieHostProvider implements HostProvider {

        private final HostProvider mHostProvider;
        private final String mUrl;

        private CookieHostProvider(HostProvider mHostProvider, String url) {
            mUrl = url;
            this.mHostProvider = mHostProvider;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            // The base host is ignored and the builder starts from the full stored URL. A query
            // already in that URL stays in the builder, so later parameters are added after it.
            return Uri.parse(mUrl).buildUpon();
        }

        @Override
        public String getUserAgent() {
            return mHostProvider.getUserAgent();
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder builder) {
            mHostProvider.getPlatformSpecificParams(builder);
        }

        @Override
        public void sign(Uri.Builder builder, HostProvider.Signer signer) {
            mHostProvider.sign(builder, signer);
        }
    }

}
