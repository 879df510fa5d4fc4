/*
 * Robolectric tests for two background paths: the daily database shrink, followed from the alarm
 * the application schedules through ShrinkAlarmReceiver to a synchronous run of DbShrinkService,
 * and the binding of the two sync services. The shrink test seeds one account, an inbox and more
 * messages than TransferImpl.LIMIT. It then checks that the account survives and that the message
 * count is cut to exactly the limit. Each test builds its own service instances, so the tests
 * share nothing but the Robolectric application.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.mailbox.content.update.service.DbShrinkService;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;

import unnamed.CommandFactory;

/**
 * The database shrink alarm reaches DbShrinkService, which keeps the accounts and trims the
 * messages; the sync services hand the system their adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The profile, the folder and every message carry this account name, so all the shrink checks
     * key on it.
     */
    private static final String LOGIN = "user@example.test";

    @Test
    public void shrinkAlarmRunsTheShrinkService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account has to exist before folders and messages are tied to it; finding its profile
        // after the shrink is what shows that accounts are kept.
        CommandFactory.create(new RefreshAccounts(app, Collections.singletonList(new MailboxProfile(LOGIN, "secret")))).execute();
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(app, "tormail.mail.ru.content");
        Dao<MailBoxFolder, Integer> folders = helper.getDao(MailBoxFolder.class);
        MailBoxFolder inbox = new MailBoxFolder("Inbox", MailBoxFolder.FOLDER_ID_INBOX);
        inbox.setAccountName(LOGIN);
        folders.create(inbox);
        Dao<MailMessage, Integer> messages = helper.getDao(MailMessage.class);
        // LIMIT + 20 leaves exactly 20 messages over the limit, so a final count equal to LIMIT
        // shows the service trimmed rather than cleared everything or did nothing.
        for (int i = 0; i < TransferImpl.LIMIT + 20; i++) {
            MailMessage message = new MailMessage();
            message.setId("m" + i);
            message.setAccountName(LOGIN);
            message.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
            message.setSubject("message " + i);
            messages.create(message);
        }
        // Gives the shadow file system known stats for the database path, passed as block count,
        // free blocks and available blocks, so the shrink service reads fixed disk figures.
        ShadowStatFs.registerStats(helper.getWritableDatabase().getPath(), 100000, 50000, 50000);

        ((MailApplication) app).enableShrinkScheduler();
        // The scheduler enabled just above must have left exactly this kind of alarm: repeating
        // every AlarmManager.INTERVAL_DAY.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The receiver gets the intent saved inside the alarm's PendingIntent, as the system would
        // deliver it when the alarm fires, and must start DbShrinkService instead of doing the
        // work itself.
        new ShrinkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DbShrinkService.class.getName(), started.getComponent().getClassName());

        DbShrinkService service = Robolectric.buildService(DbShrinkService.class, started).create().get();
        // onHandleIntent is protected, so it is called by reflection to run the shrink on the test
        // thread before the asserts.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));

        // The helper is looked up again rather than reusing the earlier reference, so the checks
        // read the database through whatever helper the provider hands out after the service ran.
        helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(app, "tormail.mail.ru.content");
        Dao<MailboxProfile, String> profiles = helper.getDao(MailboxProfile.class);
        assertNotNull(profiles.queryForId(LOGIN));
        assertEquals(TransferImpl.LIMIT, helper.getDao(MailMessage.class).countOf());
    }

    @Test
    public void syncServicesBindToTheirAdapters() {
        // Each onBind must return a binder that answers the system sync adapter interface
        // descriptor; a null from queryLocalInterface would mean it is not a local sync adapter.
        IBinder contacts = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent());
        IBinder prefetch = Robolectric.buildService(PrefetcherSyncService.class).create().get().onBind(new Intent());
        assertNotNull(contacts.queryLocalInterface("android.content.ISyncAdapter"));
        assertNotNull(prefetch.queryLocalInterface("android.content.ISyncAdapter"));
    }
}
