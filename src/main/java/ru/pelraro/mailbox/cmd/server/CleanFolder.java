/*
 * Asks the server to remove all messages of one folder, given by id; TextReplyCommand handles the
 * reply and no local data is touched here.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Deletes every message of a folder on the server.
 */
@LogConfig(logLevel = Level.D, logTag = "CleanFolder")
@UrlPath(segments = {"api", "v1", "folders", "clear"})
public class CleanFolder extends TextReplyCommand<CleanFolder.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Sent as a POST field named "folder".
         */
        @Param(method = HttpMethod.POST, name = "folder")
        private final long mFolderId;

        public Params(MailboxContext mailboxContext, long folderId) {
            super(mailboxContext);
            mFolderId = folderId;
        }
    }

    public CleanFolder(Context context, Params params) {
        super(context, params);
    }
}
