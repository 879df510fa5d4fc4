/*
 * Starts account deletion and turns the JSON reply into a Result. Errors go through
 * ExpandedTornadoResponseProcessor, so a failed request reaches the caller as an ERROR status that
 * carries the server's key. A successful one reaches onPostExecuteRequest, which reads only the
 * "body" object of the reply.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandConfig;
import unnamed.ResponseProcessor;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Asks to delete the account: the server sends a confirmation code by SMS to the account's phone.
 * Body {"login", "remaining_seconds" (until another code may be asked for), "sent_sms_count"}.
 * Errors carry their key ({@link ExpandedTornadoResponseProcessor}).
 */
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountCommand")
@UrlPath(segments = {"api", "v1", "user", "delete"})
public class DeleteAccountCommand extends ServerCommandBase<DeleteAccountCommand.Params, DeleteAccountCommand.Result> {

    public static class Params extends ServerCommandEmailParams {
        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }

    public static class Result {

        private final String mLogin;
        private final int mRemainingSeconds;
        private final int mSentSmsCount;

        public Result(String login, int remainingSeconds, int sentSmsCount) {
            mLogin = login;
            mRemainingSeconds = remainingSeconds;
            mSentSmsCount = sentSmsCount;
        }

        public String getLogin() {
            return mLogin;
        }

        public int getRemainingSeconds() {
            return mRemainingSeconds;
        }

        public int getSentSmsCount() {
            return mSentSmsCount;
        }
    }

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        // Using the expanded processor means a non-OK status with {"body":{"error":key}} becomes
        // CommandStatus.ERROR or ATTEMPTS_EXCEEDED, not the base processor's generic error.
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // A missing "login" falls back to the login the request was made for. Missing counters
            // read as 0 through optInt, so a body without "remaining_seconds" means another code
            // may be asked for at once.
            return new Result(body.optString("login", getParams().getLogin()), body.optInt("remaining_seconds"),
                    body.optInt("sent_sms_count"));
        } catch (JSONException e) {
            // A reply that is not JSON, or has no "body" object, fails the command rather than
            // yielding a partial Result.
            throw new PostExecuteException(e);
        }
    }
}
