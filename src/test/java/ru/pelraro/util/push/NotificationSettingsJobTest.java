/*
 * Drives the notification settings screens under Robolectric and checks their effect through the
 * notification service, which the tests run directly on a built NewMailPush intent. The push
 * helper sends one inbox message and returns what the notification manager then holds. The manager
 * accumulates across calls, so assertions read the latest state. Three tests start a
 * MailApiServer, point the app at it with useApiServer and stop it in finally, whatever the
 * outcome. The folder test waits for folder loading and request idleness before and after it reads
 * the screens, so that no request outlives the server.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.openMainScreen;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushDontDisturbSettingsActivity;
import ru.pelraro.fragments.settings.PushFilterActivity;
import ru.pelraro.fragments.settings.PushFilterSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.fragments.settings.TimePreference;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import unnamed.AppAlertDialog;

/**
 * The notification settings screen starts with its switch; a change is refused while push is
 * not registered, and with notifications off a new-mail push shows nothing. Inside the quiet hours
 * new mail is held back or shown silently, as the don't-disturb screen sets it. Every folder of the
 * account has its filter on the folder filter screen, and the local pushes poll the folders left on.
 * A sound file picked on the device through the sound row is the new-mail sound.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsJobTest {

    private static final String LOGIN = "user@example.test";

    @Test
    public void switchedOffNotificationsShowNoNewMail() {
        Application app = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        // The account is stored and made current before any settings screen opens, since the
        // screens read it.
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);

        // These extras name the stored preference key, the screen's title and the default used
        // when nothing is stored yet.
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
        // The refused change leaves the stored setting on.
        assertTrue(BaseSettingsActivity.isPushEnabled(app));

        // Switched off (as a registered push transport would let it be), a new-mail push shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push", false).commit();
        // The cast selects the Serializable overload of putExtra, so the push travels as a
        // Serializable extra.
        Intent push = new Intent(ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS).putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE,
                (Serializable) new NewMailPush(LOGIN, "m1", MailBoxFolder.FOLDER_ID_INBOX, "t1", "friend@example.test",
                        "Lunch today", "At noon?", System.currentTimeMillis(), false, false, false));
        ShowNotificationTask task = Robolectric.buildService(ShowNotificationTask.class, push).create().get();
        // Runs the notification work on the test thread, and the idle below then flushes whatever
        // it posted to the main looper.
        task.onHandleIntent(push);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * The notification service handles a new-mail push of this inbox message of the stand-in (its
     * seed's messages are numbered from 1, in ids of 20 digits); the notifications shown after.
     */
    private static List<Notification> push(Application app, int number, String subject) {
        // The format zero-pads the number to 20 digits, so 1 becomes nineteen zeros followed by 1.
        // The subject also serves as the snippet.
        Intent push = new Intent(ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS).putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE,
                (Serializable) new NewMailPush(LOGIN, String.format("%020d", number), MailBoxFolder.FOLDER_ID_INBOX, "t" + number, "friend@example.test",
                        subject, subject, System.currentTimeMillis(), false, false, false));
        Robolectric.buildService(ShowNotificationTask.class, push).create().get().onHandleIntent(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds everything the manager currently shows, not only what this call added.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void quietHoursHoldBackOrSilenceNewMailAsChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test owns its server, which is stopped in finally even when an assertion fails.
        MailApiServer server = new MailApiServer();
        useApiServer(app, server);
        try {
            MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
            addAccount(app, profile, "type", "DEFAULT");
            refreshAccountNow(app, profile);

            // Opened from the notification screen's entry, as the app opens it.
            Intent open = new Intent(app, PushSettingsActivity.class).putExtra("extra_key", "push").putExtra("extra_default_value", true);
            PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class, open).setup().get();
            // The don't-disturb screen is opened with the intent its preference carries, so it
            // gets the extras the app would give it.
            Intent quietOpen = settings.findPreference("push_dont_disturb").getIntent();
            PushDontDisturbSettingsActivity quiet = Robolectric.buildActivity(PushDontDisturbSettingsActivity.class, quietOpen).setup().get();
            // Turns quiet hours on. The bounds set below, one hour before the current hour and two
            // after, always bracket now: at hour 23, for example, they become 22:00 and 01:00, a
            // range across midnight.
            quiet.getPushSwitch().setChecked(true);
            // Quiet hours around now, as the time pickers set them.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            ((TimePreference) quiet.findPreference("push_border_from")).onTimeChanged(null, 0, (hour + 23) % 24, 0);
            ((TimePreference) quiet.findPreference("push_border_to")).onTimeChanged(null, 0, (hour + 2) % 24, 0);
            ListPreference mode = (ListPreference) quiet.findPreference("prefs_key_push_disturb_mode");

            // The mode is stored through the ListPreference, and the service reads it on the next
            // push.
            mode.setValue(BaseSettingsActivity.PushDisturbMode.DONT_SHOW.name());
            assertTrue(push(app, 1, "Welcome").isEmpty());

            mode.setValue(BaseSettingsActivity.PushDisturbMode.SILENT.name());
            // The same message as before, now allowed through under the silent mode: it shows, but
            // its notification has no sound.
            List<Notification> shown = push(app, 1, "Welcome");
            assertEquals(1, shown.size());
            assertNull(shown.get(0).sound);
            // Quiet hours off: the new mail sounds.
            quiet.getPushSwitch().setChecked(false);
            // A different message id and thread from the earlier pushes. The first notification
            // the manager holds must now carry a sound.
            assertNotNull(push(app, 3, "Weekly report").get(0).sound);
        } finally {
            server.stop();
        }
    }
    @Test
    public void soundFilePickedOnTheDeviceIsTheNewMailSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MailApiServer server = new MailApiServer();
        useApiServer(app, server);
        try {
            MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
            addAccount(app, profile, "type", "DEFAULT");
            refreshAccountNow(app, profile);
            // A three-byte file on external storage, whose bytes are checked at the end.
            File tone = new File(Environment.getExternalStorageDirectory(), "chime.ogg");
            Files.write(tone.toPath(), new byte[]{1, 2, 3});
            // A playable file, and so its copy in the app's files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(tone)), new ShadowMediaPlayer.MediaInfo());
            // The second path is the app's own copy. Both sources are registered, so the media
            // player shadow knows what to do with either one.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), "ringtone/notification_sound"))),
                    new ShadowMediaPlayer.MediaInfo());
            // Robolectric treats ungranted permissions as denied, so the grant lets the settings
            // read and copy the picked file.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The sound row's "choose from device", and the file the browser answers with.
            Intent open = new Intent(app, PushSettingsActivity.class).putExtra("extra_key", "push").putExtra("extra_default_value", true);
            PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class, open).setup().get();
            // Opens the sound row's dialog; its neutral button leads to the device file browser.
            clickRow(settings, "push_sound");
            ((AppAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The activity the neutral button started for a result; its intent is what the result
            // below answers.
            Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
            // The browser's answer lists the one picked path under EXT_FILE_SET.
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("EXT_FILE_SET", new ArrayList<>(Arrays.asList(tone.getAbsolutePath()))));

            Uri sound = push(app, 1, "Welcome").get(0).sound;
            assertNotNull(sound);
            // The notification's sound Uri points at a file holding the picked three bytes, so the
            // pick reached the sound actually used.
            assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(sound.getPath()).toPath())));
        } finally {
            server.stop();
        }
    }

    /** The titles the filter screen lists. */
    private static List<String> titles(PushFilterActivity screen) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items as PushFilterItem and keeps their titles in list order.
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            titles.add(((PushFilterItem) screen.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void everyFolderHasItsFilterAndIsPolled() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        MailApiServer server = new MailApiServer();
        useApiServer(app, server);
        try {
            MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
            addAccount(app, profile, "type", "DEFAULT");
            refreshAccountNow(app, profile);
            // The main screen loads the account's folders.
            ActivityController<SlideStackActivity> main = openMainScreen();
            final CommonDataManager dataManager = CommonDataManager.from(app);
            // Waits until folder 1 of the account is cached and no request is in flight, so the
            // screens below find the folders already loaded.
            await(() -> dataManager.getCache().getFoldersCache().get(1L, LOGIN) != null
                    && RequestArbitor.from(app).hasNoActiveRequests());

            // clickRow returns the intent the row started, which is used to build the next screen
            // as the app would open it.
            Intent pushOpen = clickRow(openSettings(main).get(), "push");
            final PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class, pushOpen).setup().get();
            // The filter row's intent is set only after the screen has loaded, so it is awaited
            // before the click.
            await(() -> push.findPreference("push_filtration_screen").getIntent() != null);
            Intent filtersOpen = clickRow(push, "push_filtration_screen");
            PushFilterSettingsActivity filters = Robolectric.buildActivity(PushFilterSettingsActivity.class, filtersOpen).setup().get();
            Intent foldersOpen = clickRow(filters, "push_filtration_folder_screen");
            final PushFilterActivity folders = Robolectric.buildActivity(PushFilterActivity.class, foldersOpen).setup().get();
            // The folder list fills asynchronously. Waiting for both titles shows that every
            // folder of the account has its own row.
            await(() -> titles(folders).containsAll(Arrays.asList("Inbox", "Work")));

            // With folder filtering off every folder notifies, so the local pushes poll them all.
            assertTrue(new LocalPushPollingStrategy().getCheckedFolders(app, LOGIN).containsAll(Arrays.asList(0L, 1L)));
            // Waits out any request the screens started, so that none is still running when the
            // server stops in finally.
            await(() -> RequestArbitor.from(app).hasNoActiveRequests());
        } finally {
            server.stop();
        }
    }
}
