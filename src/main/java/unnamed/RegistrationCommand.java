/*
 * Runs one child command, the email check. When that child finishes, it builds the Result from the
 * check's data and the current configuration's libverify flag. onExecuteCommand sees every child's
 * result, but only the CheckEmailCmd branch sets the result, and the child's own status is
 * returned unchanged.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The step before a new mailbox is created: checks on the server whether the chosen address is
 * taken, and tells whether the phone is to be confirmed through the verification library (the
 * configuration the server sent decides). The result is a {@link Result}.
 */
@LogConfig(logLevel = Level.D, logTag = "RegistrationCommand")
public class RegistrationCommand extends Command<AccountData, Object> {

    public static class Result {

        private final GetAltEmailByNameCmd.Result mEmailCheckResult;
        /**
         * Copied from the configuration's libverify switch at the moment the result is built.
         */
        private final boolean mNeedUseLibVerify;

        public Result(GetAltEmailByNameCmd.Result emailCheckResult, boolean needUseLibVerify) {
            mEmailCheckResult = emailCheckResult;
            mNeedUseLibVerify = needUseLibVerify;
        }

        /**
         * Null when the check failed.
         */
        public GetAltEmailByNameCmd.Result getEmailCheckResult() {
            return mEmailCheckResult;
        }

        public boolean isNeedUseLibVerify() {
            return mNeedUseLibVerify;
        }
    }

    private final Context mContext;

    public RegistrationCommand(Context context, AccountData accountData) {
        super(accountData);
        mContext = context;
        addCommand(new CheckEmailCmd<>(context, new CheckEmailCmd.Params(accountData)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof CheckEmailCmd) {
            // Only an OK status yields data; any other status leaves the check result null, which
            // the getter treats as a failed check.
            GetAltEmailByNameCmd.Result checkResult = result instanceof CommandStatus.OK
                    ? (GetAltEmailByNameCmd.Result) ((CommandStatus.OK<?>) result).getData() : null;
            // The flag is read when the check finishes, not when the command is created, so it
            // follows whatever configuration is loaded at that moment.
            boolean libVerify = Locator.from(mContext).locate(ConfigurationManager.class).getConfiguration().isLibverifyEnabled();
            // A Result is set even when the check failed, so callers always get one and must test
            // getEmailCheckResult for null.
            setResult(new Result(checkResult, libVerify));
        }
        return result;
    }
}
