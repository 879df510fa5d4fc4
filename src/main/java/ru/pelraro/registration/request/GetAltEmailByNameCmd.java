/*
 * Asks the registration server whether an account name is taken and which alternative addresses
 * are free. Params post the name and birthday JSON from NameBirthdayParams plus an auth token.
 * When a token is present, the {phone} URL segment is filled with phone. The host comes from an
 * AvatarUrlConfig built from the registration scheme and host resources. A success response is
 * parsed into a Result from its email field and a nested body JSON holding exists and
 * alternatives. Errors go through GetAltEmailDelegate. It reads the status from the JSON text and
 * turns bad-request bodies into per-field ErrorValue lists through checkValues.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AvatarUrlConfig;
import unnamed.BaseResponseProcessor;
import unnamed.CommandConfig;
import unnamed.RegistrationRes;
import unnamed.ResponseProcessor;
import unnamed.UrlPath;

@LogConfig(logLevel = Level.V, logTag = "GetAltEmailByNameCmd")
@UrlPath(segments = {"api", "v1", "user", "exists", "{phone}"})
public class GetAltEmailByNameCmd<P extends GetAltEmailByNameCmd.Params> extends BaseRegRequest<P, GetAltEmailByNameCmd.Result> {

    private static final Log LOG = Log.getLog(GetAltEmailByNameCmd.class);

    // The host provider is set in this constructor, so subclasses such as CheckEmailCmd reach the
    // same registration host.
    public GetAltEmailByNameCmd(Context context, P params) {
        super(context, params, new AvatarUrlConfig(context, "registration",
                RegistrationRes.string.registration_scheme, RegistrationRes.string.registration_host));
    }

    @Override
    protected ResponseProcessor getResponseProcessor(
            NetworkCommand.HttpResponse response,
            CommandConfig.ApiFactory config,
            NetworkCommand<P, Result>.ResponseDelegate delegate) {
        // The empty anonymous body uses BaseResponseProcessor unchanged, and the config argument
        // is not passed on.
        return new BaseResponseProcessor(response, delegate) {
        };
    }

    @Override
    protected NetworkCommand<P, Result>.ResponseDelegate getCustomDelegate() {
        return new GetAltEmailDelegate();
    }

    @Override
    @NonNull
    @NotNull
    protected Result onPostExecuteRequest(NetworkCommand.HttpResponse httpResponse) throws NetworkCommand.PostExecuteException {
        Result res;
        try {
            // The body field is itself JSON text, so it is parsed a second time. For example, a
            // body with exists true and alternatives ["a","b"] gives a Result with exists true and
            // two alternatives.
            JSONObject mailResponse = new JSONObject(httpResponse.getText());
            String body = mailResponse.getString("body");
            String email = mailResponse.getString("email");
            JSONObject bodyJson = new JSONObject(body);
            List<String> alternatives = new ArrayList<>();
            JSONArray alternativesArray = bodyJson.getJSONArray("alternatives");
            for (int i = 0; i < alternativesArray.length(); i++) {
                alternatives.add(alternativesArray.getString(i));
            }
            // optBoolean reads a missing exists as false, while a missing alternatives array
            // throws and fails the command.
            boolean isEmailExist = bodyJson.optBoolean("exists");
            // The domain comes from the request params, not from the response.
            res = new Result(isEmailExist, email, getParams().getDomain(), alternatives);
        } catch (JSONException e) {
            LOG.e("Error parsing response " + e);
            throw new NetworkCommand.PostExecuteException(e);
        }

        return res;
    }

    public class GetAltEmailDelegate extends BaseRegDelegate {

        @Override
        public CommandStatus<?> onFolderAccessDenied() {
            // Folder-access-denied is reported as a plain ERROR with no ErrorValue list.
            return new CommandStatus.ERROR();
        }

        @Override
        public String getResponseStatusImpl(String responseStatus) {
            // The status string -1 is returned when the text is not JSON or has no status field.
            // The exception is printed, not rethrown.
            String status = "-1";
            try {
                JSONObject responseJSON = new JSONObject(responseStatus);
                status = responseJSON.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        public CommandStatus<?> onBadRequest(JSONObject jsonObject) {
            CommandStatus<?> status;
            try {
                // If body is missing, or is not a JSON object of field errors, the catch turns the
                // result into a plain ERROR.
                String body = jsonObject.getString("body");
                List<ErrorValue> listErrors = checkValues(body);
                status = new CommandStatus.BAD_REQUEST(listErrors);
            } catch (JSONException e1) {
                status = new CommandStatus.ERROR();
            }
            return status;
        }

    }

    // Walks the body's keys in the order the JSON object iterates them and keeps only JSON-object
    // values whose error is required or invalid. For example, name with error required and
    // birthday with error invalid give REQUIRED with key name and INVALID with birthday plus the
    // INVALID_END text. Other error codes and non-object values are skipped. A field object
    // lacking error throws JSONException to the caller.
    protected List<ErrorValue> checkValues(String request) throws JSONException {
        List<ErrorValue> errorList = new ArrayList<>();
        JSONObject templateJson = null;
        templateJson = new JSONObject(request);

        Iterator<String> iterator = templateJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (templateJson.get(key) instanceof JSONObject) {
                JSONObject error = (JSONObject) templateJson.get(key);
                if (error.getString("error").equals("required")) {
                    errorList.add(new ErrorValue(ErrorStatus.REQUIRED, key));
                } else if (error.getString("error").equals("invalid")) {
                    errorList.add(new ErrorValue(ErrorStatus.INVALID,
                            key + ErrorStatus.INVALID_END.getErrorMsg()));
                }
            }
        }
        return errorList;
    }

    public static class Result {

        private final String mEmail;
        private final String mDomain;
        private final boolean isEmailExist;
        private final List<String> mAlternatives;

        public Result(boolean isEmailExist, String mEmail, String mDomain, List<String> mAlternatives) {
            this.isEmailExist = isEmailExist;
            this.mEmail = mEmail;
            this.mDomain = mDomain;
            this.mAlternatives = mAlternatives;
        }

        public List<String> getAlternatives() {
            return mAlternatives;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getDomain() {
            return mDomain;
        }

        public boolean isEmailExist() {
            return isEmailExist;
        }
    }

    public static class Params extends NameBirthdayParams {

        static final String URL_SEGMENT_PHONE = "phone";
        static final String PARAM_NAME_AUTH_TOKEN = "auth_token";

        @Param(method = HttpMethod.POST, name = PARAM_NAME_AUTH_TOKEN)
        private final String mAuthToken;
        @Param(method = HttpMethod.URL, name = URL_SEGMENT_PHONE)
        private String mPhonePath = "";

        private final String mDomain;

        public Params(AccountData accountData, String authToken) {
            super(accountData);
            mAuthToken = authToken;
            if (mAuthToken != null) {
                mPhonePath = URL_SEGMENT_PHONE;
            }
            // The domain is kept only for Result. It has no @Param, so it is not sent.
            mDomain = accountData.getRegistrationDomain();
        }

        public String getDomain() {
            return mDomain;
        }
    }

}
