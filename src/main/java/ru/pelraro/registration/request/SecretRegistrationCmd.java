/*
 * Drives a registration through child commands on one AccountData: a RegQstCmd is added when
 * account data is present, its OK result gives an id stored on the AccountData, and if a cookie is
 * already set a CheckCaptchaCmd follows. An OK from CheckCaptchaCmd yields a cookie URL for a
 * final CookieRequest. Each outcome goes through onExecuteCommand, which maps a retry-limit status
 * to a server-unavailable error before setResult.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.Command;

@LogConfig(logLevel = Level.V, logTag = "SecretRegistrationCmd")
public class SecretRegistrationCmd extends Command<Object, Object> {
    private static final Log LOG = Log.getLog(SecretRegistrationCmd.class);

    private Context mContext;
    private final AccountData mAccountData;

    /**
     * Unlike the sibling commands, this constructor takes account data first and context second.
     */
    public SecretRegistrationCmd(AccountData accountData, Context context) {
        mContext = context;
        mAccountData = accountData;
        if (accountData != null) {
            addCommand(new RegQstCmd(mContext, accountData));
        }

    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        Object cmdResult = super.onExecuteCommand(request);
        if( cmdResult instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            // The retry-limit status becomes an ERROR with one SERVER_UNAVAILABLE ErrorValue.
            cmdResult = new CommandStatus.ERROR<List<ErrorValue>>(Collections.singletonList((new ErrorValue(ErrorStatus.SERVER_UNAVAILABLE, ""))));
        } else if (cmdResult instanceof CommandStatus.OK && request instanceof RegQstCmd) {
            String id = ((CommandStatus.OK<String>) cmdResult).getData();
            mAccountData.setId(id);
            // Without a cookie the chain stops after storing the id, so the RegQstCmd OK is the
            // last result set.
            if (mAccountData.getCookie() != null) {
                addCommand(new CheckCaptchaCmd(mContext, mAccountData));
            }
        } else if (cmdResult instanceof CommandStatus.OK && request instanceof CheckCaptchaCmd) {
            // The CheckCaptchaCmd OK data is read as a RegServerCookieRequest.Result, and its
            // cookie URL with the context builds the CookieRequest.
            RegServerCookieRequest.Result result = ((CommandStatus.OK<RegServerCookieRequest.Result>) cmdResult).getData();
            addCommand(new CookieRequest(mContext, result.getCookieUrl()));
        }
        setResult(cmdResult);
        return (T) cmdResult;
    }
}
