/*
 * Runs a code confirmation as a chain of child commands: the constructor adds a RegConfirmCmd, and
 * when that step reports OK, onExecuteCommand adds a CookieRequest built from the cookie URL in
 * its result. Each step's outcome passes through onExecuteCommand, which swaps a retry-limit
 * status for a server-unavailable error before calling setResult and returning it.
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

@LogConfig(logLevel = Level.V, logTag = "RegistrationByPhoneCmd")
public class RegistrationByPhoneCmd extends Command<Object, Object> {
    private static final Log LOG = Log.getLog(RegistrationByPhoneCmd.class);

    private Context mContext;

    public RegistrationByPhoneCmd(Context context, AccountData accountData, String code) {
        mContext = context;
        addCommand(new RegConfirmCmd(mContext, accountData, code));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        Object cmdResult = super.onExecuteCommand(request);
        // A retry-limit status becomes a plain ERROR holding a one-element ErrorValue list with
        // SERVER_UNAVAILABLE.
        if (cmdResult instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            cmdResult = new CommandStatus.ERROR<List<ErrorValue>>(Collections.singletonList((new ErrorValue(ErrorStatus.SERVER_UNAVAILABLE, ""))));
        } else if (cmdResult instanceof CommandStatus.OK && request instanceof RegConfirmCmd) {
            // Only an OK from RegConfirmCmd reaches this cast; its data is read as a
            // RegServerCookieRequest.Result.
            RegServerCookieRequest.Result res = ((CommandStatus.OK<RegServerCookieRequest.Result>) cmdResult).getData();
            addCommand(new CookieRequest(mContext, res.getCookieUrl()));
        }
        // setResult is called for every outcome, errors and the CookieRequest status included, not
        // only the last step.
        setResult(cmdResult);
        return (T) cmdResult;
    }
}
