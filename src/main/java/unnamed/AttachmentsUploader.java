/*
 * Uploads a message's attachments with one command per attachment and reports combined byte
 * progress to an optional observer. Each upload command reports back through updateProgress, which
 * keeps the current file's value and sends it added to the bytes already finished. When an upload
 * ends successfully, its value is folded into the finished total. A failed upload clears the
 * remaining uploads, unless the failure is an authorization or session status.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCmd;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AttachmentsUploader", logLevel = Level.D)
public class AttachmentsUploader extends BaseMailboxCommand implements ProgressObserver
{

    /**
     * Snapshot of upload progress; a totalBytes of -1 means the total is unknown, which is what
     * hasTotalBytes checks.
     */
    public static class UploadProgress
    {
        private final long progressBytes;
        private final String fileName;
        private final long totalBytes;

        private boolean finished;

        public UploadProgress(long progressBytes, String fileName)
        {
            this(progressBytes, fileName, -1);
        }

        /**
         * Also marks the snapshot finished, so the two-argument form reports finished as well.
         */
        public UploadProgress(long progressBytes, String fileName, long totalBytes)
        {
            this.progressBytes = progressBytes;
            this.fileName = fileName;
            this.totalBytes = totalBytes;
            this.finished = true;
        }

        public UploadProgress(long progressBytes, String fileName, boolean finished)
        {
            this.progressBytes = progressBytes;
            this.fileName = fileName;
            this.totalBytes = -1;
            this.finished = finished;
        }

        public String getFileName()
        {
            return fileName;
        }

        public long getProgressBytes()
        {
            return progressBytes;
        }

        public long getTotalBytes()
        {
            return totalBytes;
        }

        public boolean hasTotalBytes()
        {
            return totalBytes != -1;
        }

        public boolean isFinished()
        {
            return finished;
        }
    }

    @Nullable
    private final ProgressObserver<UploadProgress> progressListener;

    /**
     * Progress of the attachment being uploaded now. Each report replaces it rather than adding to
     * it, and it is reset to 0 after that upload succeeds.
     */
    private float currentProgress;

    /**
     * Sum of the progress of uploads that finished successfully.
     */
    private float uploadedProgress;

    protected AttachmentsUploader(Context context, MailboxContext mailboxContext,
                                  String messageId, List<MailAttacheEntry> attachments,
                                  ProgressObserver<UploadProgress> progressListener)
    {
        super(context, mailboxContext);
        this.progressListener = progressListener;
        for (MailAttacheEntry entry : attachments)
        {
            UploadAttachmentCmd.Params uploadParams = new UploadAttachmentCmd.Params(
                    mailboxContext, messageId, entry);
            addCommand(new UploadAttachmentCmd(context, uploadParams, this));
        }
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd)
    {
        T t = super.onExecuteCommand(cmd);
        // A successful upload folds its last value into the total: 1000 finished plus 250 current
        // gives 1250 finished and 0 current.
        if(cmd instanceof UploadAttachmentCmd && statusOK() && !isCancelled())
        {
            uploadedProgress += currentProgress;
            currentProgress = 0;
        }
        else if(cmd instanceof UploadAttachmentCmd
                && !(t instanceof CommandStatus.NO_AUTH
                || t instanceof CommandStatus.BAD_SESSION))
        {
            // Any other upload outcome except NO_AUTH or BAD_SESSION drops the uploads still
            // queued.
            removeAllCommands();
        }
        return t;
    }

    @Override
    public void updateProgress(Object progress)
    {
        // The value must be a Float, or the cast throws ClassCastException.
        updateCurrentProgress((Float) progress);
    }

    public void updateCurrentProgress(Float progress)
    {
        currentProgress = progress;
        if(progressListener != null)
        {
            // The current command must be an upload command, and every command this class adds is
            // one. The snapshot has no total. Example: 1000 finished plus 250.7 current reports
            // 1250 bytes, because the long cast truncates.
            progressListener.updateProgress(new UploadProgress(
                    (long) (uploadedProgress + currentProgress),
                    ((UploadAttachmentCmd) getCurrentCommand()).getAttachEntry().getFullName()));
        }
    }
}
