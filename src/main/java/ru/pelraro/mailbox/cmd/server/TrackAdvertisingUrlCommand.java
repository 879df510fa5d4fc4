/*
 * Requests a tracking URL outside the usual mail API host, using a swapped-in host provider. That
 * provider builds the request from the URL in the params, keeps the default user agent, and adds
 * neither platform params nor a signature. The connection does not follow redirects; a successful
 * reply hands back its raw text.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.HostProvider;
import unnamed.ServerCommandBase;

/**
 * Calls an ad tracking link given by the server. A redirect is not followed here: it is handed
 * back as REDIRECT with the target, so the caller decides to call that one next.
 */
public class TrackAdvertisingUrlCommand<T> extends ServerCommandBase<TrackAdvertisingUrlCommand.Params, String> {

    public static class Params {

        private final MailboxContext mMailboxContext;

        private final String mUrl;

        public Params(MailboxContext mailboxContext, String url) {
            mMailboxContext = mailboxContext;
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * Equality and hash rest on the URL alone; the mailbox context takes no part.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Params && (mUrl != null ? mUrl.equals(((Params) o).mUrl) : ((Params) o).mUrl == null);
        }

        @Override
        public int hashCode() {
            return mUrl != null ? mUrl.hashCode() : 0;
        }
    }

    public TrackAdvertisingUrlCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected HostProvider getHostProvider() {
        // Taken once from the base class; only its user agent is reused.
        final HostProvider provider = super.getHostProvider();
        return new HostProvider() {
            @Override
            public Uri.Builder getUrlBuilder() {
                return Uri.parse(getParams().getUrl()).buildUpon();
            }

            @Override
            public String getUserAgent() {
                return provider.getUserAgent();
            }

            // Left empty, together with sign below, so nothing is added to the tracking URL and it
            // goes out unsigned.
            @Override
            public void getPlatformSpecificParams(Uri.Builder builder) {
            }

            @Override
            public void sign(Uri.Builder builder, Signer signer) {
            }
        };
    }

    @Override
    public boolean needPlatformParams() {
        return false;
    }

    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        super.onPrepareConnection(connection);
        // With following on, the connection would chase the redirect itself, and onError would
        // never see the redirect status or its Location header.
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            public String getResponseStatusImpl(String text) {
                // Whatever the body says, the status read from it is always 200, so reply text is
                // never scanned for an error status.
                return String.valueOf(HttpURLConnection.HTTP_OK);
            }

            @Override
            public CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.FOLDER_ACCESS_DENIED<>();
            }

            @Override
            public CommandStatus<?> onError(HttpResponse response) {
                HttpURLConnection connection = getConnection();
                // Needs both a redirect status and a Location header; without either, the base
                // error handling applies.
                if (isRedirect(response.getStatusCode()) && connection != null
                        && connection.getHeaderField("Location") != null) {
                    return new CommandStatus.REDIRECT<>(connection.getHeaderField("Location"));
                }
                return super.onError(response);
            }
        };
    }

    @Override
    protected String onPostExecuteRequest(HttpResponse response) {
        return response.getText();
    }
}
