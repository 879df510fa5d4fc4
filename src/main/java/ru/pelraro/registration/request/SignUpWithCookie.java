/*
 * Runs a RegCheckCmd for the given account data and id, then a CookieRequest: when RegCheckCmd
 * reports OK, onExecuteCommand adds a CookieRequest for the cookie URL in its result. A
 * retry-limit status from any step is replaced by a server-unavailable error before being passed
 * to setResult and returned.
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

@LogConfig(logLevel = Level.V, logTag = "SignUpWithCookie")
public class SignUpWithCookie extends Command<Object, Object> {
    private static final Log LOG = Log.getLog(SignUpWithCookie.class);

    private final Context mContext;

    public SignUpWithCookie(Context context, AccountData accountData, String id) {
        mContext = context;
        // The id goes only to RegCheckCmd; the AccountData is not kept here, unlike the commands
        // that store an id on it.
        addCommand(new RegCheckCmd(mContext, accountData, id));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        Object cmdResult = super.onExecuteCommand(request);
        if( cmdResult instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            cmdResult = new CommandStatus.ERROR<List<ErrorValue>>(Collections.singletonList((new ErrorValue(ErrorStatus.SERVER_UNAVAILABLE, ""))));
        } else if (cmdResult instanceof CommandStatus.OK && request instanceof RegCheckCmd) {
            // Only an OK from RegCheckCmd reaches this cast, and its data is read as a
            // RegServerCookieRequest.Result.
            RegServerCookieRequest.Result res = ((CommandStatus.OK<RegServerCookieRequest.Result>) cmdResult).getData();
            addCommand(new CookieRequest(mContext, res.getCookieUrl()));
        }
        // The CookieRequest status is also set and returned here but triggers no further step.
        setResult(cmdResult);
        return (T) cmdResult;
    }
}
