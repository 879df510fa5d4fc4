/*
 * Moves threads on the server. ThreadPostCommand and its base params carry the chosen thread
 * representations, and this class adds only the target folder id as the POST param "folder".
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.ThreadPostCommand;
import unnamed.UrlPath;

/**
 * Moves threads to a folder.
 */
@UrlPath(segments = {"api", "v1", "threads", "move"})
public class MoveThreadCommand extends ThreadPostCommand<MoveThreadCommand.Params> {

    public static class Params extends ThreadPostBaseParams {

        /**
         * The field is a boxed Long, so it may be null, and this Param is not marked required.
         */
        @Param(method = HttpMethod.POST, name = "folder")
        private final Long mFolderId;

        public Params(MailboxContext mailboxContext, Long folderId, Collection<MailThreadRepresentation> representations) {
            super(mailboxContext, representations);
            mFolderId = folderId;
        }
    }

    public MoveThreadCommand(Context context, Params params) {
        super(context, params);
    }
}
