/*
 * Posts a phone number, and later the received code, to the SMS sign-in endpoint and returns the
 * "body" object of the JSON reply. The same command serves both steps; which step it is depends
 * only on whether the params carry a code. Replies go through the expanded response processor for
 * their status.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sign-in by phone. Without a code the service sends one by SMS (or calls the phone) to the
 * account of the phone: body {"phone" (as the service writes it), "code_length", "wait_seconds"}.
 * With the code it answers {"login", "token"}: the token signs the account in as its password
 * (see {@link AccountLoginCommand}). A wrong code gives an error, too many ATTEMPTS_EXCEEDED.
 */
@LogConfig(logLevel = Level.D, logTag = "SmsLoginCommand")
@UrlPath(segments = {"api", "v1", "auth", "sms"})
public class SmsLoginCommand extends ServerCommandBase<SmsLoginCommand.Params, JSONObject> {

    public static class Params {

        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;

        @Param(method = HttpMethod.POST, name = "code")
        private final String mCode;

        @Param(method = HttpMethod.POST, name = "call")
        private final Boolean mCall;

        /**
         * @param code null to have a code sent
         * @param call whether the code comes by a call
         */
        public Params(String phone, String code, boolean call) {
            mPhone = phone;
            mCode = code;
            // False is stored as null rather than Boolean.FALSE, so only a requested call gives
            // this parameter a value.
            mCall = call ? Boolean.TRUE : null;
        }
    }

    public SmsLoginCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
        return new ExpandedTornadoResponseProcessor(response, delegate);
    }

    @Override
    protected JSONObject onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // A reply that is not JSON, or that lacks a "body" object, throws JSONException. That
            // exception is rethrown as the command's post-execute failure.
            return new JSONObject(response.getText()).getJSONObject("body");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
