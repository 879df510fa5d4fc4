/*
 * Reports threads as spam through the shared thread POST command. Params only forward the account
 * and the thread representations to ThreadPostBaseParams, which turns them into the "threads"
 * value.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ThreadPostCommand;
import unnamed.UrlPath;

/**
 * Marks threads as spam; they move to the spam folder.
 */
@UrlPath(segments = {"api", "v1", "threads", "spam"})
public class SpamThreadCommand extends ThreadPostCommand<SpamThreadCommand.Params> {

    // Adds no params of its own, so the request carries just "email" and "threads".
    public static class Params extends ThreadPostBaseParams {
        public Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> representations) {
            super(mailboxContext, representations);
        }
    }

    public SpamThreadCommand(Context context, Params params) {
        super(context, params);
    }
}
