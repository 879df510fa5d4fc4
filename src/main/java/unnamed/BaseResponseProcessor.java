/*
 * Chooses which delegate callback answers a network reply. A non-200 HTTP code goes straight to
 * onError, and a delegate that does not want text gets onResponseOk untouched. Otherwise the
 * delegate pulls a status string out of the text, parseStatus turns it into an int and onStatus
 * switches on that int. readEnvelopeStatus is a ready-made extractor for the status field.
 */
package unnamed;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the reply envelope {"status": code, "body": ...} of an HTTP 200 reply and hands the reply
 * to the delegate callback that its status code names. Any other HTTP code goes to onError.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseResponseProcessor")
public abstract class BaseResponseProcessor implements ResponseProcessor {

    private static final Log LOG = Log.getLog(BaseResponseProcessor.class);

    /**
     * Codes of the envelope's status field, compared after parsing; they are not HTTP codes.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_NOT_MODIFIED = 304;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_NO_AUTH = 403;
    public static final int STATUS_FOLDER_ACCESS_DENIED = 423;

    private final NetworkCommand.HttpResponse mResponse;

    private final NetworkCommand.ResponseDelegate mDelegate;

    public BaseResponseProcessor(NetworkCommand.HttpResponse response, NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    public NetworkCommand.HttpResponse getResponse() {
        return mResponse;
    }

    public NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    @Override
    public CommandStatus<?> process() {
        if (mResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return mDelegate.onError(mResponse);
        }
        if (!mDelegate.isStringResponse()) {
            return mDelegate.onResponseOk(mResponse);
        }
        String text = mResponse.getText();
        int status = parseStatus(mDelegate.getResponseStatus(text));
        return onStatus(status, text);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text like "abc", so
     * both become -1. No case matches -1, and onStatus sends it to onError.
     */
    protected int parseStatus(String status) {
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException e) {
            LOG.w("unknown response status " + status);
            return -1;
        }
    }

    protected CommandStatus<?> onStatus(int status, String text) {
        switch (status) {
            case STATUS_OK:
                return mDelegate.onResponseOk(mResponse);
            case STATUS_NOT_MODIFIED:
                return mDelegate.onNotModified();
            case STATUS_NO_AUTH:
                return mDelegate.onUnauthorized(text);
            case STATUS_FOLDER_ACCESS_DENIED:
                return mDelegate.onFolderAccessDenied();
            // The whole reply text is parsed as the error object; text that is not a JSON object
            // falls back to onError.
            case STATUS_BAD_REQUEST:
                try {
                    return mDelegate.onBadRequest(new JSONObject(text));
                } catch (JSONException e) {
                    return mDelegate.onError(mResponse);
                }
            default:
                return mDelegate.onError(mResponse);
        }
    }

    /**
     * Reads "status" of the reply envelope; "-1" when the text is not an envelope.
     */
    public static String readEnvelopeStatus(String text) {
        try {
            // A missing status field also throws JSONException, so {"body":{}} gives "-1", the
            // same as text that is not JSON at all.
            return String.valueOf(new JSONObject(text).getInt("status"));
        } catch (JSONException e) {
            return "-1";
        }
    }
}
