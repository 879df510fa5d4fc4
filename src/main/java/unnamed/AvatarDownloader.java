/*
 * Downloads an avatar into a new in-memory image stream. It first asks the server for a preview,
 * and uses the local address book when the server has no avatar and contacts permission is
 * granted. downloadToStream drives the flow: loadPreview picks the request, the chosen bytes are
 * copied into the stream and every stream is closed, and the metadata fields are filled for the
 * getters. Those getters are meant to be called after downloadToStream; getExpiredDate throws
 * while no expiry has been stored.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.bitmapfun.upgrade.LoadAvatarFromLocalAdressbookCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AvatarDownloader")
class AvatarDownloader implements ImageDownloader {
    /**
     * Metadata filled by downloadToStream for the caller's cache; each keeps these defaults when
     * the request fails.
     */
    private Date expiredDate = null;
    private boolean localAvatar = false;
    private String etag = null;
    private long maxAge = 0;

    /**
     * Set once at construction; its account chooses the route in loadPreview and resolveMailbox,
     * and it is passed to the address book command, while the URL comes from downloadToStream's
     * own parameters.
     */
    private final ImageParameters source;

    AvatarDownloader(ImageParameters imagePair) {
        source = imagePair;
    }

    /**
     * With an account on the source, sends the transport's preview command through
     * BaseMailboxCommand.createRequest for the mailbox chosen by resolveMailbox; without one, runs
     * a PreviewCommand with the URL, etag and max age of imageParameters. Either way the bytes
     * land in stream.
     */
    private CommandStatus<?> loadPreview(ImageParameters imageParameters, Context context, ByteArrayOutputStream stream, MailboxContext mailboxContext) {
        if (source.getAccount() != null) {
            return (CommandStatus<?>) BaseMailboxCommand.createRequest(context, mailboxContext,
                    mailboxContext.getTransport().createLoadPreviewCommand(context, resolveMailbox(context, mailboxContext), imageParameters, stream)).execute();
        } else {
            return (CommandStatus<?>) new PreviewCommand(stream, context, new LoadPreviewCommand.Params(mailboxContext, imageParameters.getUrl(), imageParameters.getEtag(), imageParameters.getMaxAge())).execute();
        }
    }

    private CommandStatus<?> loadFromAddressBook(Context context, ByteArrayOutputStream stream) {
        return (CommandStatus<?>) new LoadAvatarFromLocalAdressbookCommand(stream, context, source).execute();
    }

    @Override
    public DownloadResult downloadToStream(ImageParameters imageParameters, Context context, int minWidth, int minHeight) {
        MailApplication mailApplication = (MailApplication) context.getApplicationContext();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CommandStatus<?> result = loadPreview(imageParameters, context, stream, mailApplication.getMailboxContext());
        // NOT_MODIFIED counts as loaded, so a server answer that the cached copy is still current
        // also reaches the metadata branch below.
        boolean loaded = StatusUtils.statusOK(result) || result instanceof CommandStatus.NOT_MODIFIED;
        ImageStreams.ImageStream ts = createStream(context, imageParameters);
        if (loaded) {
            LoadPreviewCommand.PreviewResult loadPreviewResult = ((LoadPreviewCommand.PreviewResult) result.getData());
            // Falls back only when the server answered without an avatar and READ_CONTACTS is
            // granted; without the permission the server result is used as it is.
            if (!loadPreviewResult.hasAvatar() && Permission.READ_CONTACTS.isGranted(context)) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                CommandStatus<?> localResult = loadFromAddressBook(context, os);
                if (StatusUtils.statusOK(localResult)) {
                    LoadAvatarFromLocalAdressbookCommand.LocalAvatarResult loadPreviewLocalResult = (LoadAvatarFromLocalAdressbookCommand.LocalAvatarResult) ((CommandStatus.OK) localResult).getData();
                    // writeAndCloseAll also closes the server stream, so the early return leaves
                    // no stream open; etag and maxAge are not set on this path.
                    if (writeAndCloseAll(ts, stream, os)) {
                        expiredDate = loadPreviewLocalResult.getExpiredDate();
                        localAvatar = true;
                        return new DownloadResult(true, ts.getContent());
                    }
                }
            }

            // Server path: stores the etag, max age and expiry sent with the preview, then copies
            // stream into ts; loaded becomes false if the copy throws.
            maxAge = loadPreviewResult.getMaxAge();
            etag = loadPreviewResult.getEtag();
            expiredDate = loadPreviewResult.getExpiredDate();
            loaded = writeAndClose(ts, stream);
        }
        // After a failed request nothing is written, and the content of the empty ts is returned
        // with loaded false.
        return new DownloadResult(loaded, ts.getContent());
    }

    /**
     * Each call returns a new in-memory stream; the arguments are not used here.
     */
    public ImageStreams.ImageStream createStream(Context context, ImageParameters imageParameters) {
        return new ImageStreams.ImageStream(new ByteArrayOutputStream());
    }

    /**
     * Copies all bytes of stream into os, then closes both in separate guarded blocks so a failing
     * close does not skip the other; returns true only if the copy did not throw.
     */
    private boolean writeAndClose(OutputStream os, ByteArrayOutputStream stream) {
        boolean result = false;
        try {
            stream.writeTo(os);
            result = true;
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Writes the locally loaded avatar to <tt>os</tt> and closes all three streams.
     */
    private boolean writeAndCloseAll(ImageStreams os, ByteArrayOutputStream stream, ByteArrayOutputStream localStream) {
        // Returns true only if copying localStream succeeded; failures while closing are printed
        // and do not change the result.
        boolean result = false;
        try {
            localStream.writeTo(os);
            result = true;
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (localStream != null) {
                try {
                    localStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public Date getExpiredDate() {
        // Also reached when the stored expiry was null, because the value is taken as returned by
        // the preview or address book result.
        if (expiredDate == null) {
            throw new IllegalStateException("run getExpiredDate() if load status == ok");
        }
        return expiredDate;
    }

    @Override
    public boolean isLocalAvatar() {
        return localAvatar;
    }

    @Override
    public long getMaxAge() {
        return maxAge;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    /**
     * Keeps the current mailbox when its login equals the source account. Otherwise, for example
     * with current login a and source account b, it builds a new context for b if the account
     * manager does not report b as unauthorized, and falls back to the current mailbox if it does.
     */
    private MailboxContext resolveMailbox(Context context, MailboxContext mailboxContext) {
        MailboxProfile profile = mailboxContext.getProfile();
        if (!profile.getLogin().equals(source.getAccount())) {
            AccountManagerWrapper primaryAuthenticator = Authenticator.getAccountManagerWrapper(context);
            if (!MailboxProfile.isUnauthorized(source.getAccount(), primaryAuthenticator)) {
                return new BaseMailboxContext(new MailboxProfile(source.getAccount(), null));
            }
        }
        return mailboxContext;
    }
}
