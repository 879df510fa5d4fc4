/*
 * Checks whether an attachment's file is already available locally, running on the IMAP execution
 * pool.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailboxContext;

@ExecutionPool(pool = "IMAP")
class StorageCheckCommand extends Command<AttachmentLoader.AttachInfo, AttachmentLoader.FileResult> {

    private final FileReceiver storageHelper;

    public StorageCheckCommand(Context context, MailboxContext mailboxContext, AttachmentLoader.AttachInfo attachInfo) {
        super(attachInfo);
        storageHelper = new FileReceiver(context, mailboxContext, attachInfo);
    }

    @Override
    protected AttachmentLoader.FileResult onExecute() {
        return checkStorage();
    }

    protected AttachmentLoader.FileResult checkStorage() {
        AttachmentLoader.FileResult result;
        try {
            // There are three outcomes: a FileResult holding the file when it is present, null
            // when it is absent, and a FileResult carrying the exception when external storage is
            // unavailable. Callers must handle the null.
            result = storageHelper.hasFile() ? new AttachmentLoader.FileResult(storageHelper.getFile()) : null;
        } catch (ExternalStorageUnavailableException e) {
            result = new AttachmentLoader.FileResult(e);
        }
        return result;
    }
}
