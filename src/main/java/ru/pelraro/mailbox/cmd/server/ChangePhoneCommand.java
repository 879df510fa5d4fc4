/*
 * Second step of a phone change: sends the token from the confirmed check of the old phone
 * together with the new number. The reply is read by ExpandedTornadoResponseProcessor rather than
 * the base class's processor. The body gives a new token for the code sent to the new phone, the
 * code's length and the wait before another send.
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
 * Asks to change the account's phone, with the token of the confirmed check of the old one: the
 * server sends a code to the new phone. Body {"token", "code_length", "wait_seconds"}.
 */
@LogConfig(logLevel = Level.D, logTag = "ChangePhoneCommand")
@UrlPath(segments = {"api", "v1", "user", "phone", "change"})
public class ChangePhoneCommand extends ServerCommandBase<ChangePhoneCommand.Params, ChangePhoneCommand.Result> {

    public static class Params extends ServerCommandEmailParams {

        /**
         * Token returned by the earlier confirmation of the old phone; this request uses it to
         * prove that check passed.
         */
        @Param(method = HttpMethod.POST, name = "token")
        private final String mToken;

        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String token, String phone) {
            super(mailboxContext);
            mToken = token;
            mPhone = phone;
        }
    }

    // Same shape as TokensSendCommand.Result, so code that handles sent codes can take this result
    // too.
    public static class Result extends TokensSendCommand.Result {
        public Result(String token, int codeLength, int waitSeconds) {
            super(token, codeLength, waitSeconds);
        }
    }

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        // Overrides the base class's choice of processor; the factory argument is not used.
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // The token is required, and a missing one fails with PostExecuteException.
            // code_length and wait_seconds become 0 when missing: {"token": "t"} gives Result("t",
            // 0, 0).
            return new Result(body.getString("token"), body.optInt("code_length"), body.optInt("wait_seconds"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
