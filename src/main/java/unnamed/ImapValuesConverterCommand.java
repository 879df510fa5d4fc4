/*
 * An IMAP command group that adds one step once the store is connected: marking the given message
 * uid as answered through that store.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.cmd.imap.ImapMarkMessageAsAnsweredCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * After a reply is sent, marks the message it answers as answered on the IMAP server.
 */
class ImapValuesConverterCommand extends ImapCommandGroup {

    private final MessageUid messageUid;

    public ImapValuesConverterCommand(Context context, MailboxContext mailboxContext, MessageUid messageUid) {
        super(context, mailboxContext);
        this.messageUid = messageUid;
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        // The parent's connect handling runs first, so the mark command is added after whatever
        // the group itself does on connect.
        super.onStoreConnected(store);
        addCommand(new ImapMarkMessageAsAnsweredCommand(messageUid, store));
    }
}
