/*
 * Loads one mail attachment. It first asks StorageCheckCommand whether a usable local file already
 * exists, and only if not does it log in through ImapCommandGroup and fetch the attachment with
 * ImapLoadAttachCommand. A check result that is a FileResult with no error becomes the group's OK
 * result and clears the queue, so no login happens. Otherwise the inherited provider lookup and
 * login run, and onStoreConnected queues the download with the caller's progress observer
 * attached. The same AttachParams object feeds the storage check, the download parameters and
 * getInfo.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.imap.ImapLoadAttachCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailboxContext;

class AttachLoadGroup extends ImapCommandGroup implements AttachmentLoader.AttachInfoProvider {

    private final AttachParams params;
    private final ProgressObserver<AttachmentLoader.SizeResult> observer;
    private final Context context;
    private final MailboxContext mailboxContext;

    public AttachLoadGroup(final Context context, MailboxContext mailboxContext, final String id, final String msgId, Attach attach,
                           ProgressObserver<AttachmentLoader.SizeResult> observer) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.observer = observer;
        // The id argument is stored as the from value of AttachParams. The attachment is wrapped
        // in a MailAttacheEntryVirtual that serves as both the entry and the getAttach result.
        params = new AttachParams(id, msgId, attach.getFullName(), new MailAttacheEntryVirtual(attach));
        // Added at the front because the base constructor has already queued the provider lookup;
        // the check must run first for its early OK to skip the login.
        addCommandAtFront(new StorageCheckCommand(context, mailboxContext, params));
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof StorageCheckCommand) {
            if (result instanceof AttachmentLoader.FileResult) {
                if (((AttachmentLoader.FileResult) result).getError() == null) {
                    setResult((T) new CommandStatus.OK((AttachmentLoader.FileResult) result));
                    // Dropping the remaining commands is what prevents the login and the download
                    // when the file is already available.
                    removeAllCommands();
                }
            }
        } else if (cmd instanceof ImapLoadAttachCommand) {
            //noinspection unchecked
            setResult(result);
        }
        return result;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        ImapLoadAttachCommand cmd = new ImapLoadAttachCommand(context, mailboxContext, new ImapLoadAttachCommand.AttachParams(
                params.getFrom(), params.getMsgId(), params.getEntry()), store);
        // Progress reports from the download reach the observer given to the constructor.
        cmd.addObserver(observer);
        addCommand(cmd);
    }

    @Override
    public AttachmentLoader.AttachInfo getInfo() {
        return params;
    }

    static class AttachParams implements AttachmentLoader.AttachInfo {

        private final String from;
        private final String msgId;
        private final String fileName;
        private final MailAttacheEntry entry;

        @Override
        public AttachInformation getAttach() {
            return getEntry();
        }

        private AttachParams(final String from, final String msgId, final String fileName, MailAttacheEntry entry) {
            this.from = from;
            this.msgId = msgId;
            this.fileName = fileName;
            this.entry = entry;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        public MailAttacheEntry getEntry() {
            return entry;
        }
    }
}
