/*
 * Posts a new folder's name to the folders/create endpoint, and takes the plain text reply through
 * TextReplyCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UrlPath;

/**
 * Creates a folder with the given name on the server.
 */
@LogConfig(logLevel = Level.D, logTag = "CreateFolder")
@UrlPath(segments = {"api", "v1", "folders", "create"})
public class CreateFolder extends TextReplyCommand<CreateFolder.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Sent as the POST field "name"; it is read by reflection through HttpMethod.parse, which
         * is why a private field with no getter is enough.
         */
        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            mName = name;
        }
    }

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }
}
