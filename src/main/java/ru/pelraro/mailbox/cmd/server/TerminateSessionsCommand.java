/*
 * Asks the server to end the account's other sessions, sending only the inherited "email" param.
 * The reply text is returned as it came.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Ends every other session of the account on the server; this device's session stays.
 */
@UrlPath(segments = {"api", "v1", "auth", "terminate"})
public class TerminateSessionsCommand extends TextReplyCommand<TerminateSessionsCommand.Params> {

    // No params beyond the login.
    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public TerminateSessionsCommand(Context context, Params params) {
        super(context, params);
    }
}
