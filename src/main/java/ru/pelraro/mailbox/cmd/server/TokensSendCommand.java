/*
 * Asks the server to deliver a phone step's code again, by a call, and returns what the client
 * needs for the next step. Params send the step's token, the target as its wire string and the
 * phone as POST params. Replies go through ExpandedTornadoResponseProcessor. onPostExecuteRequest
 * reads a new token, the code length and the wait in seconds into Result.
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
 * Asks for the code of a phone step once more, by a call to the phone: for deleting the account,
 * checking the phone or changing it. Body {"token", "code_length", "wait_seconds"}: the token
 * that the code is to be confirmed with, the digits of the code and the wait before the next
 * request.
 */
@LogConfig(logLevel = Level.D, logTag = "TokensSendCommand")
@UrlPath(segments = {"api", "v1", "user", "phone", "call"})
public class TokensSendCommand extends ServerCommandBase<TokensSendCommand.Params, TokensSendCommand.Result> {

    // Each target maps to the fixed string that getValue returns, which is what goes out as
    // "target".
    public enum Target {
        DELETE_ACCOUNT("delete_account"),
        CHECK_PHONE("check_phone"),
        CHANGE_PHONE("change_phone");

        private final String mValue;

        Target(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public static class Params extends ServerCommandEmailParams {

        @Param(method = HttpMethod.POST, name = "token")
        private final String mToken;

        /**
         * Sent through getTargetValue, so the wire value is the enum's string, not its name. A
         * null target fails when the param is read.
         */
        @Param(method = HttpMethod.POST, name = "target", useGetter = true, getterName = "getTargetValue")
        private final Target mTarget;

        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;

        /**
         * @param token the token of the step the code belongs to
         */
        public Params(MailboxContext mailboxContext, String token, Target target, String phone) {
            super(mailboxContext);
            mToken = token;
            mTarget = target;
            mPhone = phone;
        }

        public String getTargetValue() {
            return mTarget.getValue();
        }
    }

    public static class Result {

        private final String mToken;
        private final int mCodeLength;
        private final int mWaitSeconds;

        public Result(String token, int codeLength, int waitSeconds) {
            mToken = token;
            mCodeLength = codeLength;
            mWaitSeconds = waitSeconds;
        }

        public String getToken() {
            return mToken;
        }

        public int getCodeLength() {
            return mCodeLength;
        }

        public int getWaitSeconds() {
            return mWaitSeconds;
        }
    }

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        // The expanded processor is used here as in TornadoSendCommand's requests, instead of the
        // factory's default.
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // The token is required, and its absence fails the reply. A missing code_length or
            // wait_seconds becomes 0.
            return new Result(body.getString("token"), body.optInt("code_length"), body.optInt("wait_seconds"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
