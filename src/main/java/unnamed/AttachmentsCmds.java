/*
 * Groups commands that gather the attachment ids a message carries over from another message.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Commands over the attachments a message takes from another message.
 */
public class AttachmentsCmds {

    /**
     * Collects the server file ids of the attachments taken over; the send reads them from its
     * parameters.
     */
    public abstract static class Base extends BaseMailboxCommand {

        public Base(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext);
        }

        protected abstract List<String> getAttaches();

        @Override
        protected Object onExecute() {
            // Copied, so later changes to the subclass's list do not reach the result. An empty
            // list still gives OK, with an empty list.
            List<String> ids = new ArrayList<>(getAttaches());
            setResult(new CommandStatus.OK<>(ids));
            // Returns the result it just set, so the caller and later readers of getResult see the
            // same status.
            return getResult();
        }
    }
}
