/*
 * Sends the owner's new first and last name as two POST fields; TextReplyCommand handles the
 * reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Changes the first and last name of the account's owner.
 */
@UrlPath(segments = {"api", "v1", "user", "name"})
public class ChangeNameCommand extends TextReplyCommand<ChangeNameCommand.Params> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "first_name")
        private final String mFirstName;

        @Param(method = HttpMethod.POST, name = "last_name")
        private final String mLastName;

        /**
         * Both names are sent exactly as given; nothing is trimmed or checked here.
         */
        public Params(MailboxContext mailboxContext, String firstName, String lastName) {
            super(mailboxContext);
            mFirstName = firstName;
            mLastName = lastName;
        }
    }

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }
}
