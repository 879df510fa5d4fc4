/*
 * Appends a MIME message with a set of flags to an IMAP folder and relays upload progress to its
 * own observers. The folder is given either by name, used directly, or by database id. In the id
 * case LoadFolderDirect is queued first, and its result supplies the folder's full name or ends
 * the group with an error. Once the inherited login yields a store, onStoreConnected queues
 * ImapAppendMessageToFolderCommand with this group as its progress observer, and that command's
 * result becomes the group's result. Progress coming from the append command is halved before it
 * is forwarded.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.imap.ImapAppendMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendMessageGroup extends ImapCommandGroup implements ProgressObserver<AttachmentsUploader.UploadProgress>, ProgressObservable<AttachmentsUploader.UploadProgress> {

    private final MimeMessage message;
    private final Flags.Flag[] flags;
    private String folderName;
    /**
     * Observers registered on the group; both notifyObservers and reportHalfProgress deliver to
     * this list.
     */
    private final ProgressObservable<AttachmentsUploader.UploadProgress> observers = new ObserverList<>();

    @Override
    public void notifyObservers(AttachmentsUploader.UploadProgress progress) {
        notifyProgress(progress);
    }

    @Override
    public void updateProgress(AttachmentsUploader.UploadProgress item) {
        // Callback used by the append command, which receives this group as its observer; values
        // pass through reportHalfProgress rather than straight to the observers.
        reportHalfProgress(item);
    }

    public ImapAppendMessageGroup(Context context, MailboxContext mailboxContext, long folderId, MimeMessage message,
                                  Flags.Flag[] flags) {
        super(context, mailboxContext);
        this.message = message;
        // The flags array is copied so that later changes to the caller's array do not alter what
        // is appended.
        this.flags = Arrays.copyOf(flags, flags.length);
        FilterKey<Long> key = new FilterKey<>(folderId, mailboxContext.getProfile().getLogin());
        // The folder lookup is placed ahead of the login so that folderName is known by the time
        // onStoreConnected builds the append parameters.
        addCommandAtFront(new LoadFolderDirect(context, key));
    }

    public ImapAppendMessageGroup(Context context, MailboxContext mailboxContext, String folderName,
                                  MimeMessage message, Flags.Flag[] flags) {
        super(context, mailboxContext);
        this.message = message;
        this.flags = Arrays.copyOf(flags, flags.length);
        this.folderName = folderName;
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> folderResponse = (AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result;
            long folderId = ((LoadFolderDirect) cmd).getParams().getId();
            // A missing or failed database response ends the group with an ERROR carrying that
            // response. A found folder with no full name also ends it.
            if (folderResponse == null || folderResponse.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR<>(folderResponse));
            } else if (folderResponse.getObj() != null) {
                folderName = ((MailBoxFolder) folderResponse.getObj()).getFullName();
                if (folderName == null) {
                    finishWithStatus(new CommandStatus.ERROR<>());
                }
            } else {
                onFolderNotExist(folderId);
            }
        } else if (cmd instanceof ImapAppendMessageToFolderCommand) {
            //noinspection unchecked
            setResult(result);
        }
        return result;
    }

    /**
     * Hook for a folder id with no database row. By default the group ends with
     * ERROR_FOLDER_NOT_EXIST, but subclasses can treat the case differently.
     */
    protected void onFolderNotExist(long folderId) {
        finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        final Flags fs = new Flags();
        for (Flags.Flag f : flags) {
            fs.add(f);
        }
        ImapAppendMessageToFolderCommand.AppendParams params =
                new ImapAppendMessageToFolderCommand.AppendParams(message, folderName, fs);
        addCommand(new ImapAppendMessageToFolderCommand(params, store, this));
    }

    public MimeMessage getMessage() {
        return message;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.UploadProgress>> getObservers() {
        return observers.getObservers();
    }

    public void notifyProgress(AttachmentsUploader.UploadProgress progress) {
        observers.notifyObservers(progress);
    }

    public void reportHalfProgress(AttachmentsUploader.UploadProgress progress) {
        // Only the byte count is halved, for example 1000 uploaded bytes are reported as 500; the
        // file name is kept.
        notifyProgress(new AttachmentsUploader.UploadProgress(progress.getProgressBytes() / 2, progress.getFileName(), false));
    }
}
