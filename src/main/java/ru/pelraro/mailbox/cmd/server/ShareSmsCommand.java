package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AuthErrorInfo;
import unnamed.BaseMailboxCommand;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Has the server send an invitation by an SMS to the chosen contacts' phone numbers,
 * their connect data, in the message type the share screen was started with.
 */
@LogConfig(logLevel = Level.D, logTag = "ShareSmsCommand")
public class ShareSmsCommand extends BaseMailboxCommand {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "to")
        private final String mTo;

        @Param(method = HttpMethod.POST, name = "msg_type")
        private final String mMessageType;

        public Params(MailboxContext mailboxContext, List<Contact> contacts, String messageType) {
            super(mailboxContext);
            List<String> to = new ArrayList<>(contacts.size());
            for (Contact contact : contacts) {
                to.add(contact.getConnectData());
            }
            mTo = TextUtils.join(",", to);
            mMessageType = messageType;
        }
    }

    public ShareSmsCommand(Context context, Params params) {
        super(context, params.getMailboxContext());
        addCommand(new ShareRequest(context, params));
    }

    @UrlPath(segments = {"api", "v1", "share", "sms"})
    static class ShareRequest extends ServerCommandBase<Params, String> {

        ShareRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        public AuthErrorInfo getNoAuthInfo() {
            return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
        }

        @Override
        protected String onPostExecuteRequest(HttpResponse response) {
            return response.getText();
        }
    }
}
