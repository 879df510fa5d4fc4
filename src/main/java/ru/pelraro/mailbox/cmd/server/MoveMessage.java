/*
 * Posts a move of messages. Params puts the target folder id under "folder" and the ids, joined by
 * getIdsValue, under "ids". The command adds nothing of its own and relies on TextReplyCommand for
 * sending the request and reading the reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Moves messages to a folder on the server (to the spam folder, marks them as spam).
 */
@LogConfig(logLevel = Level.D, logTag = "MoveMessage")
@UrlPath(segments = {"api", "v1", "messages", "move"})
public class MoveMessage extends TextReplyCommand<MoveMessage.Params> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "folder")
        protected final long mTargetFolderId;

        /**
         * Because useGetter is set, the value comes from getIdsValue, so ids a, b and c go out as
         * "a,b,c" rather than as an array.
         */
        @Param(method = HttpMethod.POST, name = "ids", useGetter = true, getterName = "getIdsValue")
        protected final String[] mIdsToMove;

        public Params(MailboxContext mailboxContext, long targetFolderId, String... ids) {
            super(mailboxContext);
            mTargetFolderId = targetFolderId;
            mIdsToMove = ids;
        }

        String getIdsValue() {
            return TextUtils.join(",", mIdsToMove);
        }

        @Override
        public String toString() {
            // Only the folder is shown; the ids are left out of the text.
            return "MoveMessage.Params{folder=" + mTargetFolderId + "}";
        }
    }

    public MoveMessage(Context context, Params params) {
        super(context, params);
    }
}
