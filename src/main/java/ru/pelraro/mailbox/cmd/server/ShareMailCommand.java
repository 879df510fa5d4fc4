/*
 * Asks the server to send share invitations to a set of contacts. Params turn the contacts into a
 * comma-joined "to" value and a "msg_type". The command itself sends nothing: it queues one
 * ShareRequest, whose URL path decides the channel. The package constructor lets ShareSmsCommand
 * swap in a request with a different path.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseMailboxCommand;
import unnamed.UrlPath;

/**
 * Has the server send an invitation by mail to the chosen contacts' addresses,
 * their connect data, in the message type the share screen was started with.
 */
@LogConfig(logLevel = Level.D, logTag = "ShareMailCommand")
public class ShareMailCommand extends BaseMailboxCommand {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "to")
        private final String mTo;

        @Param(method = HttpMethod.POST, name = "msg_type")
        private final String mMessageType;

        public Params(MailboxContext mailboxContext, List<Contact> contacts, String messageType) {
            super(mailboxContext);
            // Each contact contributes its connect data, in the order given. An empty list sends
            // an empty "to".
            List<String> to = new ArrayList<>(contacts.size());
            for (Contact contact : contacts) {
                to.add(contact.getConnectData());
            }
            // Two contacts give "a,b". No escaping is done, so a comma inside connect data would
            // split one address in two.
            mTo = TextUtils.join(",", to);
            mMessageType = messageType;
        }
    }

    public ShareMailCommand(Context context, Params params) {
        // The default channel is mail. The request is built from the same params object the
        // command keeps.
        this(context, params, new ShareRequest(context, params));
    }

    ShareMailCommand(Context context, Params params, ShareRequest request) {
        super(context, params.getMailboxContext());
        // The queued request is the only work of this command, so its result is the command's
        // result.
        addCommand(request);
    }

    @UrlPath(segments = {"api", "v1", "share", "mail"})
    static class ShareRequest extends TextReplyCommand<Params> {

        ShareRequest(Context context, Params params) {
            super(context, params);
        }
    }
}
