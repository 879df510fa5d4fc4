/*
 * Downloads a preview into a new in-memory stream through the transport's preview command for the
 * application's current mailbox, and reports success from the command status. No cache metadata is
 * kept, so the getters return null, false, 0 and null.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class CommandAvatarDownloader implements ImageDownloader {

    @Override
    public DownloadResult downloadToStream(ImageParameters imagePair, Context context, int minWidth, int minHeight) {
        ImageStreams os = instantiateStream(context, imagePair);
        MailboxContext mailboxContext = ((MailApplication)context.getApplicationContext()).getMailboxContext();
        CommandStatus<?> status = (CommandStatus<?>) BaseMailboxCommand.createRequest(context, mailboxContext,
                mailboxContext.getTransport().createLoadPreviewCommand(context, mailboxContext, imagePair, os)).execute();
        ImageStreams.ImageStream fallback = null;
        // If reading the content throws IOException, the result is a failure carrying the content
        // of a new empty ImageStream, which is closed in finally.
        try {
            return new DownloadResult(StatusUtils.statusOK(status), os.getContent(), null);
        } catch (IOException e) {
            fallback = new ImageStreams.ImageStream();
            return new DownloadResult(false, fallback.getContent());
        } finally {
            StreamUtils.closeQuietly(fallback);
        }
    }

    /**
     * The arguments are not used; each call returns a new stream.
     */
    public ImageStreams instantiateStream(Context context, ImageParameters pair) {
        return createSteam();
    }

    static ImageStreams createSteam() {
        return new ImageStreams.ImageStream(new ByteArrayOutputStream());
    }

    @Override
    public Date getExpiredDate() {
        return null;
    }

    @Override
    public boolean isLocalAvatar() {
        return false;
    }

    @Override
    public long getMaxAge() {
        return 0;
    }

    @Override
    public String getEtag() {
        return null;
    }
}
