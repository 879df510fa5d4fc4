/*
 * Posts the removal of an attachment from a draft on the server. Params sends the message id as
 * "message" and the attachment id as "attach", both as POST fields. The class adds no request or
 * reply handling of its own; TextReplyCommand carries that.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Removes one attachment from a draft kept on the server.
 */
@LogConfig(logLevel = Level.D, logTag = "RemoveAttachmentCmd")
@UrlPath(segments = {"api", "v1", "messages", "attach", "remove"})
public abstract class RemoveAttachmentCmd extends TextReplyCommand<RemoveAttachmentCmd.Params> {

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "message")
        private final String mMailId;

        @Param(method = HttpMethod.POST, name = "attach")
        private final String mAttachId;

        public Params(MailboxContext mailboxContext, String mailId, String attachId) {
            super(mailboxContext);
            mMailId = mailId;
            mAttachId = attachId;
        }
    }

    public RemoveAttachmentCmd(Context context, Params params) {
        super(context, params);
    }
}
