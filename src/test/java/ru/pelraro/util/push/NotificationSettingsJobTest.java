package ru.pelraro.util.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * F3: the notification settings screen starts with its switch; a change is refused while push is
 * not registered, and with notifications off a new-mail push shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsJobTest {

    private static final String LOGIN = "user@example.test";

    @Test
    public void switchedOffNotificationsShowNoNewMail() {
        Application app = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);

        Intent open = new Intent(app, PushSettingsActivity.class)
                .putExtra("extra_key", "push")
                .putExtra("extra_title", "Notifications")
                .putExtra("extra_default_value", true);
        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class, open).setup().get();
        assertTrue(settings.getPushSwitch().isChecked());
        // Push stays on the project's stub, which never registers: the switch is put back and the
        // setting kept.
        settings.getPushSwitch().setChecked(false);
        assertTrue(settings.getPushSwitch().isChecked());
        assertTrue(BaseSettingsActivity.isPushEnabled(app));

        // Switched off (as a registered push transport would let it be), a new-mail push shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push", false).commit();
        Intent push = new Intent(ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS).putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE,
                (Serializable) new NewMailPush(LOGIN, "m1", MailBoxFolder.FOLDER_ID_INBOX, "t1", "friend@example.test",
                        "Lunch today", "At noon?", System.currentTimeMillis(), false, false, false));
        ShowNotificationTask task = Robolectric.buildService(ShowNotificationTask.class, push).create().get();
        task.onHandleIntent(push);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
