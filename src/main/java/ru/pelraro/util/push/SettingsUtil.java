package ru.pelraro.util.push;

import android.content.Context;
import android.os.Looper;

import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.DeviceInfoProvider;
import unnamed.SendAllAccountsSettingsTask;

/**
 * To send push settings for all accounts use: SettingsUtil.sendSettingsAllAccounts(mContext);
 * <p/>
 * To unregister push use: SettingsUtil.unregisterAccount(context, profile),
 * which submits a push unregistration command (RemovePushSettingsCmd).
 */
@LogConfig(logLevel = Level.V, logTag = "SettingsUtil")
public class SettingsUtil {

    static final String EXTRA_MAIL_PROFILE = "mailProfile";

    /**
     * Registering one account sends settings for all accounts, same as sendSettingsAllAccounts.
     */
    public static void registerAccount(Context context) {
        requestSyncForAllAccounts(context);
    }

    public static void unregisterAccount(Context context, MailboxProfile profile) {
        RemovePushSettingsCmd.Params unregisterParams = new RemovePushSettingsCmd.Params(new BaseMailboxContext(profile),
                new DeviceInfoProvider().getDeviceId(context));
        // Submitted through RequestArbitor instead of run in place, so callers on any thread are
        // not blocked.
        RequestArbitor.from(context).submit(new RemovePushSettingsCmd(context.getApplicationContext(), unregisterParams));
    }

    public static void sendSettingsAllAccounts(Context context) {
        requestSyncForAllAccounts(context);
    }

    private static void requestSyncForAllAccounts(Context context) {
        SendAllAccountsSettingsTask syncTask = new SendAllAccountsSettingsTask(context);

        // on the main thread the task is queued instead of being run in place
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Queued so the network work does not run on the UI thread; off the main thread it
            // runs synchronously in the caller.
            RequestArbitor.from(context).enqueue(syncTask);
        } else {
            syncTask.execute();
        }
    }
}
