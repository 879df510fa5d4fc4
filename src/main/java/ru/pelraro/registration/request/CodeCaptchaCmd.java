/*
 * Command that confirms registration with a captcha id and the typed value on
 * api/v1/user/signup/confirm. Params post the email and a reg_token JSON made from the account id,
 * the captcha id and the value. The account cookie is sent as the Cookie header. On success, the
 * JSON response becomes a Result holding the email, the body string and last_modified. On an error
 * whose JSON status is 449, the delegate returns a CAPTCHA status whose error list comes from
 * checkValues on the body. Every other error is passed to the superclass delegate's onError.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.HostProvider;
import unnamed.UrlPath;

@LogConfig(logLevel = Level.V, logTag = "CodeCaptchaCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "confirm"})
public class CodeCaptchaCmd extends RegServerRequest<CodeCaptchaCmd.Params, CodeCaptchaCmd.Result> {

    private static final Log LOG = Log.getLog(CodeCaptchaCmd.class);


    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_BODY = "body";

    // Status value in the error JSON that this command reports as a captcha request instead of
    // passing it to the default error handling.
    private static final int CAPTCHA_ERROR_CODE = 449;

    // The id argument becomes the capcha field of reg_token and value becomes its value field. The
    // account's own id is read separately from AccountData.
    public CodeCaptchaCmd(Context context, AccountData accountData, String id, String value) {
        super(context, new Params(accountData, id, value));
    }

    public CodeCaptchaCmd(Context context, AccountData accountData, String id, String value,
                          HostProvider hostProvider) {
        super(context, new Params(accountData, id, value), hostProvider);
    }

    @Override
    protected NetworkCommand<Params, Result>.ResponseDelegate getCustomDelegate() {
        return new RegServerDelegate() {
            @Override
            public CommandStatus<?> onError(NetworkCommand.HttpResponse response) {
                // Non-JSON text, a missing body or status, or a status other than 449 all fall
                // through to super.onError. A JSONException thrown by checkValues is logged and
                // takes the same path.
                try {
                    JSONObject jsonObject = new JSONObject(response.getText());
                    String body = jsonObject.getString(JSON_KEY_BODY);
                    final int responseCode = jsonObject.getInt(JSON_KEY_STATUS);
                    if (responseCode == CAPTCHA_ERROR_CODE) {
                        return new AuthCommandStatus.CAPTCHA(checkValues(body));
                    }
                } catch (JSONException e) {
                    LOG.e("Error parsing error response " + e);
                }
                return super.onError(response);
            }
        };
    }

    @Override
    @NonNull
    @NotNull
    protected Result onPostExecuteRequest(NetworkCommand.HttpResponse httpResponse) throws NetworkCommand.PostExecuteException {
        // All three fields are required. A missing email, body or last_modified throws
        // JSONException, which is rethrown as PostExecuteException, so no partial Result is
        // returned.
        try {
            JSONObject jsonObject = new JSONObject(httpResponse.getText());
            String email = jsonObject.getString(Params.PARAM_KEY_EMAIL);
            // The response's body string is what Result exposes as the create-session URL.
            String regToken = jsonObject.getString(JSON_KEY_BODY);
            long lastModified = jsonObject.getLong("last_modified");

            return new Result(email, regToken, lastModified);
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    @Keep
    public static class Params {

        private static final String PARAM_KEY_COOKIE = "Cookie";
        private static final String PARAM_KEY_EMAIL = "email";
        private static final String PARAM_KEY_REG_TOKEN = "reg_token";
        private static final String JSON_KEY_ID = "id";
        private static final String JSON_KEY_CAPCHA = "capcha";
        private static final String JSON_KEY_VALUE = "value";
        /**
         * The header carries the account cookie exactly as stored, read once in the constructor.
         */
        @Param(method = HttpMethod.HEADER_SET, name = PARAM_KEY_COOKIE)
        private final String mCookie;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_REG_TOKEN, useGetter = true, getterName = "getRegToken")
        private String mRegToken;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_EMAIL)
        private final String mEmail;
        private final AccountData mAccountData;
        private final String mId;
        private final String mCapcha;
        private final String mCode;

        /**
         * Id, email and cookie are copied here, and getRegToken uses the copies. Later changes to
         * the AccountData do not reach this request.
         */
        public Params(AccountData accountData, String capcha, String code) {
            mAccountData = accountData;
            mId = mAccountData.getId();
            mCapcha = capcha;
            mCode = code;
            mEmail = mAccountData.getEmail();
            mCookie = mAccountData.getCookie();
        }

        /**
         * For example, account id 42, captcha id c1 and code 7xq give a JSON object with id 42,
         * capcha c1 and value 7xq. Null is returned only if building it throws.
         */
        public String getRegToken() {
            String regToken = null;
            JSONObject regTokenJson;
            try {
                regTokenJson = new JSONObject();
                regTokenJson.put(JSON_KEY_ID, mId);
                regTokenJson.put(JSON_KEY_CAPCHA, mCapcha);
                regTokenJson.put(JSON_KEY_VALUE, mCode);
                regToken = regTokenJson.toString();
            } catch (JSONException ignored) {
            }

            return regToken;
        }
    }

    // Successful confirmation: the registered email, the response body kept as a session URL, and
    // the last_modified number.
    public static class Result {

        private final String mEmail;
        private final String mCreateSessionUrl;
        private final long mLastModified;

        public Result(String mEmail, String mCreateSessionUrl, long lastModified) {
            this.mEmail = mEmail;
            this.mCreateSessionUrl = mCreateSessionUrl;
            this.mLastModified = lastModified;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getCreateSessionUrl() {
            return mCreateSessionUrl;
        }

        public long getLastModified() {
            return mLastModified;
        }
    }
}
