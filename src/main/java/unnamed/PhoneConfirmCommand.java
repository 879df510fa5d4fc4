/*
 * Command subclass that only parses the reply: onPostExecuteRequest reads the text as JSON and
 * wraps body.token in a Result. Sending the request and its params come from the base command.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;

/**
 * A confirmation of a phone step whose reply hands back the token of the next step: body
 * {"token"}.
 */
public abstract class PhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, PhoneConfirmCommand.Result> {

    public static class Result {

        private final String mToken;

        public Result(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }

    public PhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        // A reply that is not JSON, or that has no body object or no token string, throws
        // JSONException, which is rethrown as PostExecuteException.
        try {
            return new Result(new JSONObject(response.getText()).getJSONObject("body").getString("token"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
