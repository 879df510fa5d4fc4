/*
 * Runs a PreviewStreamCommand for the given URL with the application's current mailbox, writing
 * into a new in-memory stream, and reports success from the command status. No cache metadata is
 * kept, so the getters return null, false, 0 and null.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Avatar downloader that just downloads the provided url avatar stream into an in-memory stream
 *
 *
 */
public class PreviewAvatarDownloader implements ImageDownloader {
    @Override
    public DownloadResult downloadToStream(ImageParameters imagePair, Context context, int minWidth, int minHeight) {
        MailboxContext mailboxContext = ((MailApplication)context.getApplicationContext()).getMailboxContext();
        ImageStreams.ImageStream os = createStream(context, imagePair);
        PreviewStreamCommand loadPreviewCommand = new PreviewStreamCommand(os, context,
                new LoadPreviewCommand.Params(mailboxContext, imagePair.getUrl()));
        // The stream content is returned even when the command fails; only the flag shows the
        // failure.
        return new DownloadResult(StatusUtils.statusOK(loadPreviewCommand.execute()), os.getContent());
    }

    /**
     * The arguments are not used; each call returns a new stream.
     */
    public ImageStreams.ImageStream createStream(Context context, ImageParameters imageParameters) {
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
