/*
 * Runs registration as a chain of child commands sharing one AccountData: the constructor adds a
 * RegCodeCmd when account data is present, and an OK from it gives an id that onExecuteCommand
 * stores on the AccountData before adding a RegTokenCmd for the same data. The step factories are
 * package-private, non-final methods, so a subclass in the same package can override which steps
 * are built.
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

@LogConfig(logLevel = Level.V, logTag = "RegistrationCmd")
public class RegistrationCmd extends Command<Object, Object> {
    private static final Log LOG = Log.getLog(RegistrationCmd.class);

    private final AccountData mAccountData;
    private Context mContext;

    public RegistrationCmd(Context context, AccountData accountData) {
        mContext = context;
        mAccountData = accountData;
        // With null account data no step is added, and the id branch below cannot run because it
        // needs a RegCodeCmd result.
        if (mAccountData != null) {
            addCommand(createRegCodeCmd(mAccountData, mContext));
        }
    }

    protected Context getContext() {
        return mContext;
    }

    RegCodeCmd createRegCodeCmd(AccountData accountData, Context context) {
        return new RegCodeCmd(context, accountData);
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        Object cmdResult = super.onExecuteCommand(request);
        // A retry-limit status is replaced by an ERROR carrying a single SERVER_UNAVAILABLE
        // ErrorValue.
        if (cmdResult instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            cmdResult = new CommandStatus.ERROR<List<ErrorValue>>(Collections.singletonList((new ErrorValue(ErrorStatus.SERVER_UNAVAILABLE, ""))));
        } else if (cmdResult instanceof CommandStatus.OK && request instanceof RegCodeCmd) {
            String id = ((CommandStatus.OK<String>) cmdResult).getData();
            // The id is written onto the shared AccountData before RegTokenCmd is created, so the
            // token step gets data that already carries it.
            mAccountData.setId(id);
            addCommand(createRegTokenCmd(mAccountData, mContext));
        }
        // Every outcome, including the RegTokenCmd status, is set and returned; RegTokenCmd adds
        // no further step.
        setResult(cmdResult);
        return (T) cmdResult;
    }

    RegTokenCmd createRegTokenCmd(AccountData accountData, Context context) {
        return new RegTokenCmd(context, accountData);
    }
}
