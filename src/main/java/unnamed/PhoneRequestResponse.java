/*
 * Command that parses its reply into a PhoneRequestPayload holding body.token. The request itself,
 * its params and its sending come from DeleteAccountConfirmCommand.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the new phone with the code sent to it; then the account has that phone. Body
 * {"token"}.
 */
@LogConfig(logLevel = Level.D, logTag = "PhoneRequestResponse")
@UrlPath(segments = {"api", "v1", "user", "phone", "change", "confirm"})
public class PhoneRequestResponse extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, PhoneRequestResponse.PhoneRequestPayload> {

    // Holds only the token; nothing here checks whether it is empty.
    public static class PhoneRequestPayload {

        private final String mToken;

        public PhoneRequestPayload(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }

    public PhoneRequestResponse(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected PhoneRequestPayload onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            // For the reply {"body":{"token":"abc"}}, the payload's token is abc. Any other shape
            // throws JSONException, which leaves this method as PostExecuteException.
            return new PhoneRequestPayload(new JSONObject(response.getText()).getJSONObject("body").getString("token"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
