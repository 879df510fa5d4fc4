/*
 * Posts the SMS code for account deletion and shares the expanded error handling with
 * DeleteAccountCommand. The class is abstract with a free result type V, so each subclass supplies
 * onPostExecuteRequest and decides what a successful body becomes.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandConfig;
import unnamed.ResponseProcessor;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Confirms a phone step with the code the user got: here, the deletion of the account. The first
 * value goes as "token" (the callers pass the token of the step before, or the phone); a wrong
 * code gives an error with its key, and too many wrong codes ATTEMPTS_EXCEEDED. Subclasses read
 * the reply.
 */
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountConfirmCommand")
@UrlPath(segments = {"api", "v1", "user", "delete", "confirm"})
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, V> extends ServerCommandBase<P, V> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Both values are POST fields collected by reflection from these private fields. Subclass
         * Params may add more, since HttpMethod.parse walks every superclass.
         */
        @Param(method = HttpMethod.POST, name = "token")
        private final String mToken;

        @Param(method = HttpMethod.POST, name = "code")
        private final String mCode;

        public Params(MailboxContext mailboxContext, String token, String code) {
            super(mailboxContext);
            mToken = token;
            mCode = code;
        }
    }

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        // Needed so a wrong or exhausted code surfaces with its server key, and callers can tell
        // ATTEMPTS_EXCEEDED apart from an ordinary wrong code.
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }
}
