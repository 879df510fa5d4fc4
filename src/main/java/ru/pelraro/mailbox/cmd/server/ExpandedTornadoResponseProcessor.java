/*
 * Decides the CommandStatus of a reply from its HTTP status and text. The statuses the base
 * processor already understands are passed straight through. Any other status is first searched
 * for a server error key; only when one is found does this class build its own ERROR or
 * ATTEMPTS_EXCEEDED, and otherwise the base processor's default handling applies.
 */
package ru.pelraro.mailbox.cmd.server;

import org.json.JSONException;
import org.json.JSONObject;

import tormail.mail.ru.R;
import unnamed.BaseResponseProcessor;

/**
 * Reply processor of the newer API: an error reply carries the error's key in its body
 * ({"status": code, "body": {"error": key}}), which is handed back in a {@link ResponseError}.
 * The key "attempts_exceeded" gives {@link ATTEMPTS_EXCEEDED}.
 */
public class ExpandedTornadoResponseProcessor extends BaseResponseProcessor {

    public static final String ERROR_ATTEMPTS_EXCEEDED = "attempts_exceeded";

    /**
     * Payload of the ERROR statuses built here. errorKey is the raw server key, and messageRes is
     * always the same generic string resource, so callers that want a specific message must switch
     * on errorKey.
     */
    public static class ResponseError {

        public final String errorKey;

        public final int messageRes;

        public ResponseError(String errorKey, int messageRes) {
            this.errorKey = errorKey;
            this.messageRes = messageRes;
        }

        @Override
        public String toString() {
            return "ResponseError{" + errorKey + "}";
        }
    }

    /**
     * A subclass of ERROR, so code that only checks for ERROR still treats exhausted attempts as a
     * failure, while code that checks this type first can react to it specially.
     */
    public static class ATTEMPTS_EXCEEDED extends CommandStatus.ERROR<ResponseError> {
        public ATTEMPTS_EXCEEDED(ResponseError error) {
            super(error);
        }
    }

    public ExpandedTornadoResponseProcessor(NetworkCommand.HttpResponse response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    protected CommandStatus<?> onStatus(int status, String text) {
        // These four statuses keep the base behaviour, so success, not-modified, re-authentication
        // and folder-password handling are the same as for every other command.
        switch (status) {
            case STATUS_OK:
            case STATUS_NOT_MODIFIED:
            case STATUS_NO_AUTH:
            case STATUS_FOLDER_ACCESS_DENIED:
                return super.onStatus(status, text);
            default:
                // E.g. a reply with status 400 and {"body":{"error":"wrong_code"}} gives ERROR
                // carrying "wrong_code". The same status with an unparsable body gives null here,
                // and so the base handling.
                String errorKey = readErrorKey(text);
                if (errorKey == null) {
                    return super.onStatus(status, text);
                }
                ResponseError error = new ResponseError(errorKey, R.string.unable_to_complete_request);
                if (ERROR_ATTEMPTS_EXCEEDED.equals(errorKey)) {
                    return new ATTEMPTS_EXCEEDED(error);
                }
                return new CommandStatus.ERROR<>(error);
        }
    }

    /**
     * Never throws: text that is not JSON, or a reply with no "body" object, yields null, which
     * the caller takes as "no expanded error".
     */
    private static String readErrorKey(String text) {
        try {
            JSONObject body = new JSONObject(text).optJSONObject("body");
            return body != null ? body.optString("error", null) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
