/*
 * Base for registration server commands that turns failed responses into CommandStatus.ERROR
 * values carrying ErrorValue lists. Delegates in subclasses extend BaseRegDelegate. Its onError
 * reads the JSON error's status and body fields, then maps the status to one ErrorStatus. When the
 * text cannot be parsed, it falls back to the HTTP status code.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;

import unnamed.HostProvider;
import unnamed.ServerCommandBase;

public abstract class BaseRegRequest<P, V> extends ServerCommandBase<P, V> {

    protected BaseRegRequest(Context context, P params) {
        super(context, params);
    }

    protected BaseRegRequest(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    public abstract class BaseRegDelegate extends NetworkCommand<P, V>.ResponseDelegate {

        @Override
        public CommandStatus<?> onError(NetworkCommand.HttpResponse response) {
            CommandStatus<?> status;
            try {
                JSONObject jsonObject = new JSONObject(response.getText());
                String body = jsonObject.getString("body");
                // The status inside the JSON selects the error, not the HTTP status line. For
                // example, a body reporting 429 yields LIMIT_EXCEED_MIN.
                List<ErrorValue> listErrors = getErrorMessage(jsonObject.getInt("status"), body);
                status = new CommandStatus.ERROR(listErrors);
            } catch (JSONException e) {
                // Reached when the text is not JSON or lacks status or body. The HTTP code is used
                // with an empty message, so an unknown code gives SERVERERROR with no text.
                List<ErrorValue> listErrors = getErrorMessage(response.getStatusCode(), "");
                status = new CommandStatus.ERROR(listErrors);
            }
            return status;
        }

        /**
         * Always returns a one-element immutable list. Only the default branch keeps the server
         * message; 503, 449, 429, 403 and 404 map to fixed statuses with empty messages.
         */
        List<ErrorValue> getErrorMessage(int status, String message) {
            List<ErrorValue> result;
            switch (status) {
                case 503: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.SERVER_UNAVAILABLE,""));
                    break;
                }
                case 449: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.LIMIT_EXCEED,""));
                    break;
                }
                case 429: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.LIMIT_EXCEED_MIN,""));
                    break;
                }
                case 403: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.ACCESS_DENIED, ""));
                    break;
                }
                case 404: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.METHOD_UNAVAILABLE,""));
                    break;
                }
                default: {
                    result = Collections.singletonList(new ErrorValue(ErrorStatus.SERVERERROR, message));
                    break;
                }
            }
            return result;
        }
    }
}
