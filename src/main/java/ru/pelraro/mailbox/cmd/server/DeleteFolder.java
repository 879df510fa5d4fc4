/*
 * Deletes one folder by id through the folders/delete endpoint, and the reply is handled as plain
 * text by TextReplyCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Deletes a folder (and the messages in it) on the server.
 */
@LogConfig(logLevel = Level.D, logTag = "DeleteFolder")
@UrlPath(segments = {"api", "v1", "folders", "delete"})
public class DeleteFolder extends TextReplyCommand<DeleteFolder.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Boxed Long. HttpMethod.parse leaves a null value out of the form, unless the annotation
         * marks it required, in which case an empty value is sent.
         */
        @Param(method = HttpMethod.POST, name = "folder")
        private final Long mFolderId;

        public Params(MailboxContext mailboxContext, Long folderId) {
            super(mailboxContext);
            mFolderId = folderId;
        }
    }

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }
}
