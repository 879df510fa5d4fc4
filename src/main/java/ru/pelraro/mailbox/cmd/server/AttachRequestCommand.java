/*
 * Fetches one attachment of a message. onExecute first asks the FileReceiver for a stored copy and
 * returns it without any request; otherwise it marks the download as a network one and runs the
 * base request. The request goes to the URL the attachment builds itself, with no platform
 * parameters or signing, and carries the account's session cookie. The binary reply is handed to
 * the same FileReceiver, which stores it and returns the file.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AttachmentLoader;
import unnamed.AuthErrorInfo;
import unnamed.FileReceiver;
import unnamed.HostProvider;
import unnamed.ProgressObserver;
import unnamed.ServerCommandBase;

/**
 * Fetches an attachment of a message from the link the server gave for it and stores it where
 * the app keeps attachments; a copy already stored there is used without asking the server.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachRequestCommand")
public class AttachRequestCommand extends ServerCommandBase<AttachRequestCommand.Params, AttachmentLoader.FileResult> {

    /**
     * Tells the FileReceiver and the loader which attachment and message the file belongs to; the
     * file name is the attachment's full name.
     */
    public static class Params implements AttachmentLoader.AttachInfo {

        private final AttachInformation mAttach;

        private final String mMsgId;

        private final String mFrom;

        public Params(AttachInformation attach, String msgId, String from) {
            mAttach = attach;
            mMsgId = msgId;
            mFrom = from;
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }

        @Override
        public String getFileName() {
            return mAttach.getFullName();
        }

        @Override
        public String getMsgId() {
            return mMsgId;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }
    }

    private final MailboxContext mMailboxContext;

    /**
     * Shared by the cache check in onExecute and the store in onPostExecuteRequest, so both use
     * the same file location.
     */
    private final FileReceiver mFileReceiver;

    /**
     * False until onExecute skips the stored copy; it is set before the request runs, so a failed
     * request still reads true.
     */
    private boolean mNetworkDownload;

    public AttachRequestCommand(Context context, MailboxContext mailboxContext, Params params,
                                ProgressObserver<AttachmentLoader.SizeResult> progressObserver) {
        super(context, params);
        mMailboxContext = mailboxContext;
        mFileReceiver = new FileReceiver(context, mailboxContext, params);
        // The observer is optional; without one, the download runs with no progress reports.
        if (progressObserver != null) {
            mFileReceiver.addObserver(progressObserver);
        }
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * Whether the file came from the server rather than from the stored copy.
     */
    public boolean isNetworkDownload() {
        return mNetworkDownload;
    }

    @Override
    public CommandStatus<?> onExecute() {
        try {
            // Any exception from hasFile or getFile ends the command with ERROR carrying that
            // exception, and no request is made.
            if (mFileReceiver.hasFile()) {
                return new CommandStatus.OK<>(new AttachmentLoader.FileResult(mFileReceiver.getFile()));
            }
        } catch (Exception e) {
            return new CommandStatus.ERROR<>(e);
        }
        mNetworkDownload = true;
        return super.onExecute();
    }

    @Override
    protected HostProvider getHostProvider() {
        // The base provider is kept only for its user agent; everything else about the URL is
        // replaced.
        final HostProvider provider = super.getHostProvider();
        return new HostProvider() {
            @Override
            public Uri.Builder getUrlBuilder() {
                try {
                    // The whole URL comes from the attachment. getUrlBuilder can't throw checked
                    // exceptions, so UnsupportedEncodingException is wrapped in
                    // IllegalArgumentException.
                    return getParams().getAttach().buildUri(new Uri.Builder()).buildUpon();
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public String getUserAgent() {
                return provider.getUserAgent();
            }

            // Left empty so nothing is added to the attachment's URL: no platform parameters and
            // no signature.
            @Override
            public void getPlatformSpecificParams(Uri.Builder builder) {
            }

            @Override
            public void sign(Uri.Builder builder, Signer signer) {
            }
        };
    }

    /**
     * The link is the account's own, so the account's session goes with it.
     */
    @Override
    public void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        // The base preparation runs first, and the cookie is added on top of it.
        super.onPrepareConnection(connection);
        String login = mMailboxContext.getProfile().getLogin();
        Session session = MailApiInterfaceProvider.readSession(getContext(), login);
        // With no stored session or cookie for this login, the request is not sent;
        // BadSessionException carries this account's auth info so a new session can be opened.
        if (session == null || session.getCookieValue() == null) {
            throw new BadSessionException("no session for " + login, getNoAuthInfo());
        }
        // The header has the form SESSION_COOKIE=value.
        connection.addRequestProperty("Cookie", MailApiInterfaceProvider.SESSION_COOKIE + "=" + session.getCookieValue());
    }

    @Override
    public boolean needPlatformParams() {
        return false;
    }

    @Override
    public boolean isStringResponse() {
        // The reply is read as raw bytes, which onPostExecuteRequest takes through getData.
        return false;
    }

    @Override
    public AuthErrorInfo getNoAuthInfo() {
        // Built from this account's login and the base class's auth info; the third argument is
        // null.
        return new AuthErrorInfo(mMailboxContext.getProfile().getLogin(), getAuthInfo(), null);
    }

    @Override
    protected AttachmentLoader.FileResult onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            byte[] data = response.getData();
            // Null data is turned into an empty stream, so an empty reply stores an empty file
            // instead of failing.
            mFileReceiver.download(new ByteArrayInputStream(data != null ? data : new byte[0]));
            return new AttachmentLoader.FileResult(mFileReceiver.getFile());
        } catch (IOException e) {
            // Storage errors are returned inside the FileResult rather than thrown as
            // PostExecuteException.
            return new AttachmentLoader.FileResult(e);
        }
    }
}
