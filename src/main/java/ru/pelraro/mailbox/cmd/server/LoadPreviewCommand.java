/*
 * Downloads an image into a caller-owned OutputStream and returns what is needed to revalidate it
 * later. With an absolute URL, a bare HostProvider replaces the usual one, so no platform params
 * or signing are added; with an id, onPrepareUrl builds the preview path on the API host. The body
 * is read as bytes, so the custom delegate treats every body as HTTP 200 and maps 304 and 404
 * itself. ETag and Cache-Control max-age are read from the live connection, falling back to the
 * values passed in.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.HostProvider;
import unnamed.ServerCommandBase;

/**
 * Downloads an image (an avatar or an image preview) into the given stream. The image is named by
 * an absolute URL, or by an id (with the wanted size) on the mail API's "preview" path. The etag
 * of an earlier download is sent as If-None-Match: a 304 reply gives NOT_MODIFIED, and a 404
 * reply is an OK result with no avatar.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadPreviewCommand")
public class LoadPreviewCommand extends ServerCommandBase<LoadPreviewCommand.Params, LoadPreviewCommand.PreviewResult> {

    /**
     * Captures the seconds in a Cache-Control header, e.g. "public, max-age=3600" gives 3600.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /**
     * The stream is written and flushed here but never closed, so the caller keeps ownership and
     * must close it.
     */
    private final OutputStream mOutputStream;

    public static class Params extends ServerCommandEmailParams {

        private final String mUrl;

        private final String mId;

        private final int mWidth;

        private final int mHeight;

        /**
         * The only field sent by reflection. Sent as If-None-Match, but only when it is not null,
         * so a first download makes an unconditional request.
         */
        @Param(method = HttpMethod.HEADER_SET, name = "If-None-Match")
        private final String mEtag;

        /**
         * Used as the fallback max-age when a reply carries no Cache-Control max-age, and kept on
         * a 404 or empty reply.
         */
        private final long mMaxAge;

        /**
         * An image at an absolute URL.
         */
        public Params(MailboxContext mailboxContext, String url) {
            // No etag and a max-age of 0, so the image is always fetched fully and expires at once
            // unless the server sends max-age.
            this(mailboxContext, url, null, 0L);
        }

        /**
         * An image at an absolute URL, with the etag and max age of the copy already held.
         */
        public Params(MailboxContext mailboxContext, String url, String etag, long maxAge) {
            super(mailboxContext);
            mUrl = url;
            mId = null;
            mWidth = 0;
            mHeight = 0;
            mEtag = etag;
            mMaxAge = maxAge;
        }

        /**
         * The preview of the mail API's image with this id, at most width x height.
         */
        public Params(MailboxContext mailboxContext, String id, int width, int height) {
            // The id form never sends an etag, so previews by id are always downloaded in full.
            super(mailboxContext);
            mUrl = null;
            mId = id;
            mWidth = width;
            mHeight = height;
            mEtag = null;
            mMaxAge = 0L;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getId() {
            return mId;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getEtag() {
            return mEtag;
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        /**
         * Etag and max-age are left out, so requests for the same image and size compare equal
         * whatever copy the caller already holds.
         */
        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params params = (Params) o;
            return mWidth == params.mWidth && mHeight == params.mHeight
                    && (mUrl != null ? mUrl.equals(params.mUrl) : params.mUrl == null)
                    && (mId != null ? mId.equals(params.mId) : params.mId == null);
        }

        @Override
        public int hashCode() {
            // Mixes the same fields equals compares, so equal Params always hash alike.
            int result = super.hashCode();
            result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
            result = 31 * result + (mId != null ? mId.hashCode() : 0);
            return 31 * (31 * result + mWidth) + mHeight;
        }
    }

    public static class PreviewResult {

        private final boolean mHasAvatar;

        private final String mEtag;

        private final long mMaxAge;

        public PreviewResult(boolean hasAvatar, String etag, long maxAge) {
            mHasAvatar = hasAvatar;
            mEtag = etag;
            mMaxAge = maxAge;
        }

        public boolean hasAvatar() {
            return mHasAvatar;
        }

        public String getEtag() {
            return mEtag;
        }

        /**
         * Seconds the image may be kept without asking again.
         */
        public long getMaxAge() {
            return mMaxAge;
        }

        /**
         * Counts from the moment of the call, not from when the reply arrived, e.g. a max-age of
         * 600 gives now plus 600000 ms.
         */
        public Date getExpiredDate() {
            return new Date(System.currentTimeMillis() + mMaxAge * 1000L);
        }
    }

    public LoadPreviewCommand(OutputStream outputStream, Context context, Params params) {
        super(context, params);
        mOutputStream = outputStream;
    }

    @Override
    protected HostProvider getHostProvider() {
        // Id requests keep the default host; only absolute URLs get the replacement provider
        // below.
        final HostProvider provider = super.getHostProvider();
        if (getParams().getUrl() == null) {
            return provider;
        }
        // For an absolute URL, the URL itself becomes the base and the user agent is kept.
        // Platform params and signing are no-ops, so nothing foreign is appended to the address.
        return new HostProvider() {
            @Override
            public Uri.Builder getUrlBuilder() {
                return Uri.parse(getParams().getUrl()).buildUpon();
            }

            @Override
            public String getUserAgent() {
                return provider.getUserAgent();
            }

            @Override
            public void getPlatformSpecificParams(Uri.Builder builder) {
            }

            @Override
            public void sign(Uri.Builder builder, Signer signer) {
            }
        };
    }

    @Override
    public Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The preview path and its id, width and height query are added only in the id form; an
        // absolute URL is used as it was parsed.
        if (getParams().getUrl() == null) {
            builder.appendPath("api").appendPath("v1").appendPath("preview")
                    .appendQueryParameter("id", getParams().getId())
                    .appendQueryParameter("width", String.valueOf(getParams().getWidth()))
                    .appendQueryParameter("height", String.valueOf(getParams().getHeight()));
        }
        return builder.build();
    }

    @Override
    public boolean needPlatformParams() {
        // Matches the host choice above: platform params are asked for only on the API host.
        return getParams().getUrl() == null;
    }

    @Override
    public boolean isStringResponse() {
        // Makes the body arrive as bytes through getData, which onPostExecuteRequest writes to the
        // stream.
        return false;
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new ResponseDelegate() {
            @Override
            public String getResponseStatusImpl(String text) {
                // The body is image data, not JSON, so no status can be read from it; every body
                // counts as OK, and real failures come through onError.
                return String.valueOf(HttpURLConnection.HTTP_OK);
            }

            @Override
            public CommandStatus<?> onFolderAccessDenied() {
                return new CommandStatus.FOLDER_ACCESS_DENIED<>();
            }

            @Override
            public CommandStatus<?> onError(HttpResponse response) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // A 304 means the caller's copy is still valid. The result keeps hasAvatar
                    // true and refreshes the etag and max-age from the reply headers.
                    return new CommandStatus.NOT_MODIFIED<>(readResult(true));
                }
                if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A 404 means the image does not exist, which is reported as a successful
                    // result with no avatar and no etag, not as an error.
                    return new CommandStatus.OK<>(new PreviewResult(false, null, getParams().getMaxAge()));
                }
                return super.onError(response);
            }
        };
    }

    @Override
    protected PreviewResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        byte[] data = response.getData();
        // An empty body is treated like a 404: no avatar, nothing written to the stream.
        if (data == null || data.length == 0) {
            return new PreviewResult(false, null, getParams().getMaxAge());
        }
        try {
            // Written in one piece and flushed before the result is built, so the caller sees the
            // full image as soon as the command returns OK.
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            throw new PostExecuteException(e);
        }
        return readResult(true);
    }

    /**
     * Header values win over the params. E.g. with no ETag header the etag that was sent is kept,
     * and with "Cache-Control: no-cache" the max-age passed in is kept. A null connection leaves
     * both fallbacks in place.
     */
    private PreviewResult readResult(boolean hasAvatar) {
        HttpURLConnection connection = getConnection();
        String etag = connection != null ? connection.getHeaderField("ETag") : null;
        long maxAge = getParams().getMaxAge();
        String cacheControl = connection != null ? connection.getHeaderField("Cache-Control") : null;
        if (cacheControl != null) {
            Matcher m = MAX_AGE.matcher(cacheControl);
            // find, not matches, so max-age is found anywhere in a header with several directives.
            if (m.find()) {
                maxAge = Long.parseLong(m.group(1));
            }
        }
        return new PreviewResult(hasAvatar, etag != null ? etag : getParams().getEtag(), maxAge);
    }

    protected OutputStream getOutputStream() {
        return mOutputStream;
    }
}
