/*
 * Downloads a preview with a PreviewCommand bound to the app's current mailbox context and the
 * request URL, collecting the bytes in memory. The result's success flag follows the command
 * status, and the stream is opened for reading either way. It reports no expiry, etag or max age
 * and is never a local avatar.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class PreviewBitmapDownloader implements ImageDownloader {
    @Override
    public DownloadResult downloadToStream(ImageParameters imageUrl, Context context, int cacheWidth, int cacheHeight) {
        MailboxContext mailboxContext = ((MailApplication) context.getApplicationContext()).getMailboxContext();
        PersistentByteArrayOutputStream.MemoryBackedStream outputStream = createStream(context, imageUrl);
        PreviewCommand previewCommand = new PreviewCommand(outputStream, context,
                new LoadPreviewCommand.Params(mailboxContext, imageUrl.getUrl()));
        CommandStatus commandStatus = (CommandStatus) previewCommand.execute();
        return new DownloadResult(StatusUtils.statusOK(commandStatus), outputStream.openStream());
    }

    /**
     * A new in-memory stream for each download; both arguments are ignored.
     */
    public PersistentByteArrayOutputStream.MemoryBackedStream createStream(Context context, ImageParameters imageUrl) {
        return new PersistentByteArrayOutputStream.MemoryBackedStream(new ByteArrayOutputStream());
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
