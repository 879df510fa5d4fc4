/*
 * Saves the account's thread-view setting on the server by sending the flag as the POST param
 * "threads". The reply text is returned unparsed.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.UrlPath;

/**
 * Tells the server whether the account shows its mail as threads.
 */
@UrlPath(segments = {"api", "v1", "settings", "threads", "save"})
public class ThreadsSettingsSaveServerCommand extends TextReplyCommand<ThreadsSettingsSaveServerCommand.Params> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * The boolean flag itself is the value sent, with true for threaded view.
         */
        @Param(method = HttpMethod.POST, name = "threads")
        private final boolean mEnabled;

        public Params(MailboxContext mailboxContext, boolean enabled) {
            super(mailboxContext);
            mEnabled = enabled;
        }
    }

    public ThreadsSettingsSaveServerCommand(Context context, Params params) {
        super(context, params);
    }
}
