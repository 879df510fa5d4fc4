/*
 * Deletes messages on the IMAP server. After login it queues one ImapDeleteMessagesCommand per
 * entry of getUidsByFolder, using the entry key and its uids converted by toUidArray.
 */
package unnamed;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.imap.ImapDeleteMessagesCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapDeleteMessagesGroup extends MessageIdsGroup implements IdsProvider {

    public ImapDeleteMessagesGroup(Context context, MailboxContext mailboxContext, String[] strings) {
        super(context, mailboxContext, strings);
        // The result starts as OK, so the group reports success unless an ERROR result ends it.
        setResult(new CommandStatus.OK<Void>());
    }

    @Override
    protected void onStoreConnected(IMAPStore store) {
        super.onStoreConnected(store);
        for (Map.Entry<String, List<Long>> entry : getUidsByFolder().entrySet()) {
            ImapDeleteMessagesCommand.DeleteParams params =
                    new ImapDeleteMessagesCommand.DeleteParams(entry.getKey(), toUidArray(entry.getValue()));
            addCommand(new ImapDeleteMessagesCommand(params, store));
        }
    }

    @Override
    public String[] getIds() {
        return getMessageIds();
    }
}
