/*
 * Base of the registration service requests. By default it builds the host from the registration
 * scheme and host resources. It installs RegServerDelegate to read the envelope status and map
 * failures. readBody serves subclasses' onPostExecuteRequest. A 400 reply's body is parsed by
 * checkValues into ErrorValue entries, which the confirmation screen shows per field.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;

import unnamed.AvatarUrlConfig;
import unnamed.BaseResponseProcessor;
import unnamed.HostProvider;
import unnamed.RegistrationRes;

/**
 * A request to the registration service: its host comes from the registration host settings,
 * replies come in the {"status", "body"} envelope, and refused fields in the body as
 * {field: {"error": "required" | "invalid" | "exists"}}, "exists" for an address already taken.
 */
public abstract class RegServerRequest<P, R> extends BaseRegRequest<P, R> {

    protected RegServerRequest(Context context, P params) {
        // Host settings are read under the name "registration" from the two string resources; a
        // subclass that passes its own HostProvider skips them.
        this(context, params, new AvatarUrlConfig(context, "registration",
                RegistrationRes.string.registration_scheme, RegistrationRes.string.registration_host));
    }

    protected RegServerRequest(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected NetworkCommand<P, R>.ResponseDelegate getCustomDelegate() {
        // A new delegate on each call; being an inner class, it is bound to this request, so
        // onBadRequest can call this request's checkValues.
        return new RegServerDelegate();
    }

    /**
     * One error a refused field; other keys of the body are skipped.
     */
    protected List<ErrorValue> checkValues(String body) throws JSONException {
        List<ErrorValue> errors = new ArrayList<>();
        // A body that is not a JSON object throws JSONException here, which onBadRequest turns
        // into an ERROR without data.
        JSONObject fields = new JSONObject(body);
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = fields.get(key);
            // Example: {"email":{"error":"exists"},"name":{"error":"invalid"},"n":1} gives EXISTS
            // for email and INVALID for name, while "n" is skipped because its value is not an
            // object. An object whose error is missing or some other word adds nothing, since
            // optString then returns an empty string that matches no case.
            if (value instanceof JSONObject) {
                String error = ((JSONObject) value).optString("error");
                if ("required".equals(error)) {
                    errors.add(new ErrorValue(ErrorStatus.REQUIRED, key));
                } else if ("invalid".equals(error)) {
                    errors.add(new ErrorValue(ErrorStatus.INVALID, key));
                } else if ("exists".equals(error)) {
                    errors.add(new ErrorValue(ErrorStatus.EXISTS, key));
                }
            }
        }
        return errors;
    }

    /**
     * Reads the status from the envelope; a refused form (400) gives its fields' errors.
     */
    public class RegServerDelegate extends BaseRegDelegate {

        @Override
        public String getResponseStatusImpl(String text) {
            return BaseResponseProcessor.readEnvelopeStatus(text);
        }

        @Override
        public CommandStatus<?> onFolderAccessDenied() {
            // A folder access denial from this service becomes an ERROR with no data, so the
            // confirmation screen calls processErrors with null for it.
            return new CommandStatus.ERROR<>();
        }

        @Override
        public CommandStatus<?> onBadRequest(JSONObject response) {
            try {
                // An ERROR whose data is the list lets ConfirmationFieldFragment tell field errors
                // apart from a bare failure. A missing or unparsable body falls back to an ERROR
                // without data.
                return new CommandStatus.ERROR<>(checkValues(response.getString("body")));
            } catch (JSONException e) {
                return new CommandStatus.ERROR<>();
            }
        }
    }

    /**
     * The reply's body as a string.
     */
    protected static String readBody(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        try {
            // Parses the whole reply text as the envelope; a parse failure or a missing body key
            // becomes PostExecuteException, so the command fails instead of yielding null.
            return new JSONObject(response.getText()).getString("body");
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
