/*
 * Variant of GetAltEmailByNameCmd whose params also post the account's email. The inherited exists
 * and alternatives parsing and error handling then apply to a concrete address. The type parameter
 * lets subclasses extend Params further.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "CheckEmailCmd")
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends GetAltEmailByNameCmd<P> {
    private static final Log LOG = Log.getLog(CheckEmailCmd.class);

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    public static class Params extends GetAltEmailByNameCmd.Params {

        static final String PARAM_KEY_EMAIL = "email";

        @Param(method = HttpMethod.POST, name = PARAM_KEY_EMAIL)
        private final String mEmail;

        /**
         * Without an auth token, the inherited phone path field keeps its default instead of being
         * set to phone.
         */
        public Params(AccountData accountData) {
            this(accountData, null);
        }

        public Params(AccountData accountData, String authToken) {
            super(accountData, authToken);
            mEmail = accountData.getEmail();
        }
    }

}
