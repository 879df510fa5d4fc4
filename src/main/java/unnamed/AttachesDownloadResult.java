/*
 * Queues one AttachLoad per attachment in the constructor, in iteration order. onExecuteCommand
 * then looks at each load's status as it finishes. A failure, or a failed copy into the target
 * folder, sets the command's result and removes the loads that are still queued. After the last
 * success, the result is OK with the files. Cancelling the whole command cancels any running load
 * and leaves CANCELLED as the result.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads the attachments of one message, one after the other, through the mailbox transport,
 * and copies each file into the target folder when one is given. The observer hears the name and
 * the loaded size of the attachment that is downloading. The first failure ends the command with
 * its status; when all are in, the status is OK with the files by their attachments.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachesDownloadResult")
public class AttachesDownloadResult extends BaseMailboxCommand {

    private static final Log LOG = Log.getLog(AttachesDownloadResult.class);

    private final String mFrom;
    private final String mMessageId;
    private final String mTargetDir;
    private final ProgressObserver<Progress> mProgressObserver;
    /**
     * Insertion-ordered, so the files in the OK result follow the order in which the loads
     * succeeded. An attachment whose load gave no file gets no entry.
     */
    private final Map<AttachInformation, File> mFiles = new LinkedHashMap<AttachInformation, File>();

    public AttachesDownloadResult(Context context, MailboxContext mailboxContext,
                                  Collection<? extends AttachInformation> attaches, String from, String messageId,
                                  String targetDir, ProgressObserver<Progress> progressObserver) {
        super(context, mailboxContext);
        mFrom = from;
        mMessageId = messageId;
        mTargetDir = targetDir;
        mProgressObserver = progressObserver;
        for (AttachInformation attach : attaches) {
            addCommand(new AttachLoad(attach));
        }
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof AttachLoad) {
            AttachInformation attach = ((AttachLoad) command).getParams();
            if (!(result instanceof CommandStatus.OK)) {
                // Keeps the load's own status, such as CANCELLED or ERROR, when it is a
                // CommandStatus. Any other result becomes a generic ERROR.
                setResult(result instanceof CommandStatus ? result : new CommandStatus.ERROR<Object>());
                // Removing the remaining loads stops the sequence at the first failure, so later
                // attachments are never fetched.
                removeAllCommands();
            } else if (!saveFile(attach, (CommandStatus<?>) result)) {
                setResult(new CommandStatus.ERROR<Object>());
                removeAllCommands();
            } else if (!hasMoreCommands()) {
                // Only the last successful load sets OK, because hasMoreCommands is false only
                // after the final queued load.
                setResult(new CommandStatus.OK<Map<AttachInformation, File>>(mFiles));
            }
        }
        return result;
    }

    private boolean saveFile(AttachInformation attach, CommandStatus<?> status) {
        Object data = status.getData();
        // The loaded file is taken from either result shape the transport may return. Any other
        // data counts as no file.
        File file = data instanceof AttachmentLoader.FileResult ? ((AttachmentLoader.FileResult) data).getFile()
                : data instanceof File ? (File) data : null;
        // With no file, nothing is stored but the load still counts as a success. With no target
        // folder, the transport's own file is recorded without copying.
        if (file == null || mTargetDir == null) {
            if (file != null) {
                mFiles.put(attach, file);
            }
            return true;
        }
        // Only the last path element of the attachment name is used, so the copy goes straight
        // into the target folder. Names that are empty, "." or ".." make the save fail.
        String name = new File(attach.getFullName()).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            LOG.e("Cannot save attachment named " + attach.getFullName());
            return false;
        }
        File target = new File(mTargetDir, name);
        try {
            // the chosen folder may not be there yet (a fresh card has no Download folder)
            target.getParentFile().mkdirs();
            FileUtils.copyFile(file, target);
            mFiles.put(attach, target);
            return true;
        } catch (IOException e) {
            LOG.e("Cannot save " + target, e);
            return false;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Set after super.cancel, so CANCELLED replaces whatever result was set before.
        setResult(new CommandStatus.CANCELLED<Object>());
    }

    /**
     * Loads one attachment with the command the transport gives for it, telling the observer how
     * much of it is in.
     */
    private class AttachLoad extends CommandResult<AttachInformation, Object> implements ProgressObserver<AttachmentLoader.SizeResult> {

        private CommandResult<?, ?> mLoadCommand;

        AttachLoad(AttachInformation attach) {
            super(attach);
        }

        @Override
        protected Object onExecute() {
            // The load command is created under the same lock that cancel takes. cancel calls
            // super.cancel before taking the lock, and this check comes after the lock is
            // released. So a cancel that arrives before creation is seen by isCancelled, and one
            // that arrives after creation cancels the created command.
            synchronized (this) {
                mLoadCommand = getMailboxContext().getTransport().createLoadAttachCmd(getContext(), getMailboxContext(),
                        mFrom, mMessageId, getParams(), this);
            }
            if (isCancelled()) {
                return new CommandStatus.CANCELLED<Object>();
            }
            return mLoadCommand.execute();
        }

        @Override
        public void updateProgress(AttachmentLoader.SizeResult progress) {
            if (mProgressObserver != null) {
                // Reports the bytes loaded so far against the attachment's declared size. For
                // example, 300 of 1200 bytes gives Progress(name, 300, 1200).
                mProgressObserver.updateProgress(new Progress(getParams().getFullName(), progress.getSize(),
                        getParams().getFileSizeInBytes()));
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (this) {
                if (mLoadCommand != null) {
                    mLoadCommand.cancel();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality, with the matching hash from superHashCode, keeps two loads of
            // equal attachments distinct wherever commands are compared.
            return this == o;
        }

        @Override
        public int hashCode() {
            return superHashCode();
        }
    }

    /**
     * How far the download of one attachment is.
     */
    public static class Progress {

        private final String mAttachmentName;
        private final long mProgress;
        private final long mTotalCount;

        public Progress(String attachmentName, long progress, long totalCount) {
            mAttachmentName = attachmentName;
            mProgress = progress;
            mTotalCount = totalCount;
        }

        public String getAttachmentName() {
            return mAttachmentName;
        }

        public long getProgress() {
            return mProgress;
        }

        public long getTotalCount() {
            return mTotalCount;
        }
    }
}
