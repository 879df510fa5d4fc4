/*
 * Deletes one or more filters in a single POST, with their ids sent as one comma-joined field.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Deletes mail filters on the server.
 */
@UrlPath(segments = {"api", "v1", "filters", "delete"})
public class DeleteFilter extends TextReplyCommand<DeleteFilter.Params> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "ids")
        private final String mIds;

        public Params(MailboxContext mailboxContext, String[] ids) {
            super(mailboxContext);
            // Joined once at construction, e.g. {"3", "7"} becomes "3,7". An empty array gives an
            // empty string, which is still sent.
            mIds = TextUtils.join(",", ids);
        }
    }

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }
}
