/*
 * Push settings service driven by intent actions. Through SafeInitIntentService, intents wait
 * until the data manager is initialized. The register and send-all actions both run the
 * all-accounts settings task in place on the worker thread. Unregister rebuilds a removal command
 * from a serialized MailboxProfile and executes it directly. A null intent or an unknown action
 * does nothing.
 */
package ru.pelraro.util.push;

import android.content.Intent;

import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.DeviceInfoProvider;
import unnamed.SendAllAccountsSettingsTask;

@LogConfig (logLevel = Level.V, logTag = "SendSettingsService")
public class SendSettingsService extends SafeInitIntentService {

    public static final String ACTION_REGISTER_ACCOUNT = "register_account";
    public static final String ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS = "send_all_accounts_settings";
    public static final String ACTION_UNREGISTER_ACCOUNT = "unregister_account";

    public static final String EXTRA_LOGIN = "extra_login";

    public SendSettingsService() {
        super("SendSettingsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent yields a null action, which matches no branch and is ignored.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_REGISTER_ACCOUNT.equals(action) || ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS.equals(action)) {
            onSendSettingsForAllAccounts();
        } else if (ACTION_UNREGISTER_ACCOUNT.equals(action)) {
            // The profile is read under the same extra key SettingsUtil defines.
            onUnregisterAccount((MailboxProfile) intent.getSerializableExtra(SettingsUtil.EXTRA_MAIL_PROFILE));
        }
    }

    private void onUnregisterAccount(MailboxProfile profile) {
        RemovePushSettingsCmd.Params commandParams = new RemovePushSettingsCmd.Params(new BaseMailboxContext(profile),
                new DeviceInfoProvider().getDeviceId(this));
        RemovePushSettingsCmd unregisterPushCmd = new RemovePushSettingsCmd(getApplicationContext(), commandParams);
        // Executed in place on the worker thread, unlike SettingsUtil.unregisterAccount, which
        // submits the same command to RequestArbitor.
        unregisterPushCmd.execute();
    }

    private void onSendSettingsForAllAccounts() {
        // Always runs in place here, because onHandleIntent is off the main thread. SettingsUtil
        // queues the same task instead when it is called on the main thread.
        new SendAllAccountsSettingsTask(this).execute();
    }
}
