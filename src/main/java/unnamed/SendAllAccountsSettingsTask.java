/*
 * Runs with the application context as its params. Two early exits come first: no push token, or
 * push still enabled. Otherwise one push-settings removal command runs synchronously for each
 * stored account, all under this device's id.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.PushMessagesTransport;

/**
 * Brings the push settings of every account on the server in line with the device: without a push
 * token the device is registered nowhere and nothing is sent; with push turned off each account is
 * unsubscribed. Returns whether anything was sent.
 */
@LogConfig(logLevel = Level.V, logTag = "SendAllAccountsSettingsTask")
public class SendAllAccountsSettingsTask extends CommandResult<Context, Boolean> {

    public SendAllAccountsSettingsTask(Context context) {
        // The application context is stored as the params; the MailApplication cast in onExecute
        // relies on it, and no activity is held.
        super(context.getApplicationContext());
    }

    @Override
    protected Boolean onExecute() {
        Context context = getParams();
        PushMessagesTransport transport = ((MailApplication) context).getPushTransport();
        // No transport or no token yet means the device was never registered for push, so there is
        // nothing to remove.
        if (transport == null || transport.getToken() == null) {
            return false;
        }
        // Push still enabled leaves the server settings as they are.
        if (BaseSettingsActivity.isPushEnabled(context)) {
            return false;
        }
        List<MailboxProfile> accounts = CommonDataManager.from(context).getAccountsFromDB();
        String deviceId = new DeviceInfoProvider().getDeviceId(context);
        for (MailboxProfile profile : accounts) {
            // Each removal runs synchronously and its result is ignored, so one failing account
            // does not stop the others.
            new RemovePushSettingsCmd(context, new RemovePushSettingsCmd.Params(new BaseMailboxContext(profile), deviceId)).execute();
        }
        // True whenever at least one account exists, even if every removal failed; zero accounts
        // give false.
        return !accounts.isEmpty();
    }
}
