/*
 * Posts the folder id as "folder" and the new name as "name" to the folders update path;
 * TextReplyCommand handles the reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Renames a folder on the server.
 */
@LogConfig(logLevel = Level.D, logTag = "UpdateFolder")
@UrlPath(segments = {"api", "v1", "folders", "update"})
public class UpdateFolder extends TextReplyCommand<UpdateFolder.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Boxed, so the constructor accepts a null id.
         */
        @Param(method = HttpMethod.POST, name = "folder")
        private final Long mFolderId;

        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, Long folderId, String name) {
            super(mailboxContext);
            mFolderId = folderId;
            mName = name;
        }
    }

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }
}
