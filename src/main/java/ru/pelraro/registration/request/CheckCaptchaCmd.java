/*
 * Command that posts the user's captcha answer to api/v1/user/signup/confirm, with response
 * handling inherited from RegServerCookieRequest. Params is read through @Param annotations. It
 * sends GET fields htmlencoded=false and client=mobile. It sends a POST email copied from
 * AccountData at construction. It sends a POST reg_anketa built on demand as JSON from the
 * account's code and id. It sets a Cookie header built from the account cookie.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.HostProvider;
import unnamed.UrlPath;

@LogConfig(logLevel = Level.V, logTag = "CheckCaptchaCmd")
@UrlPath(segments = {"api", "v1", "user", "signup", "confirm"})
public class CheckCaptchaCmd extends RegServerCookieRequest<CheckCaptchaCmd.Params> {

    private static final Log LOG = Log.getLog(CheckCaptchaCmd.class);

    public CheckCaptchaCmd(Context context, AccountData accountData) {
        super(context, new Params(accountData));
    }

    public CheckCaptchaCmd(Context context, AccountData accountData, HostProvider hostProvider) {
        super(context, new Params(accountData), hostProvider);
    }

    // The getterName strings refer to methods by name, and @Keep stops code shrinking from
    // removing or renaming this class and its members.
    @Keep
    public static class Params {

        private static final String PARAM_KEY_HTMLENCODED = "htmlencoded";
        private static final String PARAM_KEY_CLIENT = "client";
        private static final String PARAM_KEY_EMAIL = "email";
        private static final String PARAM_KEY_COOKIE = "Cookie";
        private static final String PARAM_KEY_REG_ANKETA = "reg_anketa";
        private static final String JSON_KEY_ID = "id";
        private static final String JSON_KEY_CAPCHA = "capcha";
        @Param(method = HttpMethod.GET, name = PARAM_KEY_HTMLENCODED)
        private final boolean mHtmlEncoded = false;
        @Param(method = HttpMethod.GET, name = PARAM_KEY_CLIENT)
        private final String mClient = "mobile";
        /**
         * With useGetter, the header value comes from getCookie() rather than from this field.
         */
        @Param(method = HttpMethod.HEADER_SET, name = PARAM_KEY_COOKIE, useGetter = true, getterName = "getCookie")
        private String mCookie;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_EMAIL)
        private String mEmail;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_REG_ANKETA, useGetter = true, getterName = "getRegAnketa")
        private String mRegAnketa;
        private final AccountData mAccountData;

        public Params(AccountData accountData) {
            mAccountData = accountData;
            mEmail = mAccountData.getEmail();
        }

        /**
         * For example, code 1234 and id abc give a JSON object with capcha 1234 and id abc. Null
         * is returned only if building the JSON throws.
         */
        public String getRegAnketa() {
            JSONObject regAnketaJson;
            String regAnketa = null;
            try {
                regAnketaJson = new JSONObject();
                regAnketaJson.put(JSON_KEY_CAPCHA, mAccountData.getCode());
                regAnketaJson.put(JSON_KEY_ID, mAccountData.getId());
                regAnketa = regAnketaJson.toString();
            } catch (JSONException ignored) {
            }

            return regAnketa;
        }

        /**
         * A stored cookie value X is sent as the header value mrcu=X. A null cookie becomes the
         * text mrcu=null through string concatenation.
         */
        public String getCookie() {
            return "mrcu=" + mAccountData.getCookie();
        }
    }
}
