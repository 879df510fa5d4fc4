/*
 * Reuses AddFilterCommand's request and reply handling under its own update path. The form differs
 * only by the extra POST field "id", which names the existing filter alongside FilterForm's
 * fields.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Changes a mail filter on the server; like adding one, the reply names the filter's id.
 */
@UrlPath(segments = {"api", "v1", "filters", "update"})
public class UpdateFilterCommand extends AddFilterCommand {

    public static class Params extends FilterForm {

        @Param(method = HttpMethod.POST, name = "id")
        private final String mFilterId;

        public Params(MailboxContext mailboxContext, FilterParameters filter, String filterId) {
            super(mailboxContext, filter);
            mFilterId = filterId;
        }
    }

    public UpdateFilterCommand(Context context, Params params) {
        super(context, params);
    }
}
