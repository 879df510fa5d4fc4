package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.AuthErrorInfo;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Ends every other session of the account on the server; this device's session stays.
 */
@UrlPath(segments = {"api", "v1", "auth", "terminate"})
public class TerminateSessionsCommand extends ServerCommandBase<TerminateSessionsCommand.Params, String> {

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public TerminateSessionsCommand(Context context, Params params) {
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
