/*
 * Runs the app's analytics and logging paths under Robolectric and checks what reaches the
 * tracker's log output, the notification manager, the toasts and a local HTTP server. Before each
 * test that server starts on a free port and keeps every request body in mReceived. Tests point
 * the debug-mode HTTP log or the file log host at it and poll with awaitReceived. Robolectric only
 * queues started services, so runStartedServices takes them off the queue and runs them. restart
 * and crashOnAThread stand in for a process restart and an uncaught crash. tearDown waits out
 * requests and resets the static tracker and log settings so the next test starts clean.
 */
package ru.pelraro.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.findText;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.useAccount;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.my.tracker.MyTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.AboutActivity;
import ru.pelraro.fragments.settings.AcknowledgementsActivity;
import ru.pelraro.fragments.settings.ClearDebugModeNotificationReceiver;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;
import ru.pelraro.util.log.logger.commands.DefaultSendStatisticsCommand;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommand;
import ru.pelraro.util.log.logger.data.LogFileData;
import ru.pelraro.util.log.logger.httplog.SendHttpLogService;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;

/**
 * Analytics and diagnostics from their starts: an analytics event of a screen reaching the app's tracker, the
 * install event of the first launch, the About and acknowledgements screens, the debug-mode
 * setting with its notification and HTTP log, sending the file logs; and the level and rotation
 * rules of the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {

    /**
     * The annotation gives this class level W and tag "WarnOnly";
     * adbLogKeepsTheLevelsItsClassNames expects d calls through its log to be dropped and w calls
     * to appear under that tag.
     */
    @LogConfig(logLevel = Level.W, logTag = "WarnOnly")
    static class WarnOnly {
    }

    /**
     * The server's handler adds to this list on its own threads while the test thread reads it in
     * awaitReceived, so it is a copy-on-write list.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private HttpServer mLogHost;
    private Application mContext;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        // Port 0 makes the system pick a free port, which logHost reads back. A backlog of 0 means
        // the system default.
        mLogHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mLogHost.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the request body in 4 KB chunks until read returns -1, which ends the
                // loop because the condition is n > 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Each request body is stored whole as one entry; awaitReceived searches all
                // entries together.
                mReceived.add(out.toString("UTF-8"));
                // A length of -1 sends 200 with no response body, so senders treat the upload as
                // succeeded.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mLogHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // the loads the main screen started end within the test: a late answer would reach the next test's app
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        mLogHost.stop(0);
        // The tracker's debug mode, the file log level and the log debug mode are static.
        // Resetting them keeps one test's logging from showing up in the next.
        MyTracker.setDebugMode(false);
        Log.setFileLogLevel(Level.OFF.getValue());
        Log.enableDebugMode(false);
    }

    private String logHost() {
        return "127.0.0.1:" + mLogHost.getAddress().getPort();
    }

    /** Settings are reached with a signed-in account. */
    private void signIn() throws Exception {
        useAccount(mContext, new MailboxProfile("user@example.test", "secret").switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());
    }

    /** Runs, as the system would, the services of this kind that the app has asked to start. */
    private List<Intent> runStartedServices(Class<?> service) {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this loop drains the queue.
        // Intents for other components are dropped without being run.
        for (Intent intent; (intent = shadowOf(mContext).getNextStartedService()) != null; ) {
            // the main screen also starts services of its own by action
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
                if (service == SendLogsService.class) {
                    // handleIntent runs the service's work on the test thread, so its upload has
                    // been sent by the time this returns.
                    Robolectric.buildIntentService(SendLogsService.class, intent).create().handleIntent();
                } else {
                    Robolectric.buildIntentService(SendHttpLogService.class, intent).create().handleIntent();
                }
            }
        }
        // Only intents for the requested class are returned, which lets callers count how many
        // times that service was started.
        return started;
    }

    private void awaitReceived(String text) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds. String.valueOf on the list joins all bodies as
        // "[a, b]", so the text may be found in any received body; once time runs out the
        // assertion fails and prints what arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!String.valueOf(mReceived).contains(text)) {
            assertTrue("log host got no " + text + ": " + mReceived, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void aboutScreenReportsItsViewToTheAppsTrackerAndOpensTheAcknowledgements() {
        // With debug mode on, the tracker writes each event to the log under tag "MyTracker",
        // which ShadowLog collects for the check below.
        MyTracker.setDebugMode(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The screen must get the application's own analytics logger instance, not a separate one.
        assertSame(((MailApplication) mContext).getAnalyticsLogger(), AnalyticsLoggerProvider.getAnalyticsLogger(about));
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyTracker")) {
            // The |= makes tracked true if any log line starts with the view event.
            tracked |= item.msg.startsWith("event Settings_About_View");
        }
        assertTrue(tracked);
        TextView copyright = (TextView) about.findViewById(R.id.copyright);
        assertTrue(copyright.getText().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // Measures with unspecified size and lays out in a tall 480x4000 box, so every child of
        // the legal block has bounds before the view search.
        about.findViewById(R.id.legal_information).measure(0, 0);
        about.findViewById(R.id.legal_information).layout(0, 0, 480, 4000);
        String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
        assertTrue(version, version.startsWith("Version 1.0 ("));
        View acknowledgements = findText(about.getWindow().getDecorView(), about.getString(R.string.acknowlegements));
        assertNotNull(acknowledgements);
        acknowledgements.performClick();
        // Takes the intent the click started. It is passed to buildActivity below, so the
        // acknowledgements screen starts with the same extras.
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AcknowledgementsActivity.class.getName(), next.getComponent().getClassName());

        AcknowledgementsActivity screen = Robolectric.buildActivity(AcknowledgementsActivity.class, next).setup().get();
        View list = screen.getWindow().getDecorView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertNotNull(findText(list, screen.getString(R.string.acknowlegements_title,
                screen.getString(R.string.acknowlegements_title_app_name))));
    }

    @Test
    public void firstLaunchReportsTheInstallWithTheAppsVersion() {
        MyTracker.setDebugMode(true);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        List<String> installs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyTracker")) {
            if (item.msg.startsWith("event AppInstall_State")) {
                installs.add(item.msg);
            }
        }
        // Exactly one install event is expected, so a duplicate report on first launch fails the
        // test.
        assertEquals(1, installs.size());
        assertTrue(installs.get(0), installs.get(0).startsWith("event AppInstall_State {Version=1.0,"));
    }

    @Test
    public void debugModeSendsEachLogToTheLogHostUntilItsNotificationTurnsItOff() throws Exception {
        signIn();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // commit writes synchronously. Turning the debug-mode flag on makes the app post its
        // notification once the main looper runs.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("ru.pelraro.preference_scheme_logdebugmode", "http")
                .putString("ru.pelraro.preference_host_logdebugmode", logHost())
                .putBoolean("key_pref_log_debug_mode", true)
                .commit();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for debug mode.
        assertEquals(1, shadowOf(notifications).size());
        // Drains services that turning the mode on may have started, so the count after the log
        // call sees only that call's service.
        runStartedServices(SendHttpLogService.class);

        Log.getLog(DiagnosticsJobsTest.class).d("debug hello");
        // One debug log line must start exactly one HTTP log service run.
        assertEquals(1, runStartedServices(SendHttpLogService.class).size());
        awaitReceived("debug hello");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Delivers the intent behind the notification's first action straight to the receiver, as
        // tapping that action would.
        Intent disable = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        new ClearDebugModeNotificationReceiver().onReceive(mContext, disable);
        // Runs whatever turning the mode off started before checking that the notification is gone
        // and the preference is false.
        runStartedServices(SendHttpLogService.class);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("key_pref_log_debug_mode", true));
        Log.getLog(DiagnosticsJobsTest.class).d("debug bye");
        // After the mode is off, a new log line must start no HTTP log service.
        assertTrue(runStartedServices(SendHttpLogService.class).isEmpty());
    }

    /** Clicks the settings row of this preference as a finger would. */
    private static void clickRow(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // Finds the preference's row by identity in the root adapter and clicks that position. The
        // view argument is null because the list handles the click by position and id; a key with
        // no row throws an AssertionError.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void sendLogsRowUploadsTheFileLogOfTheChosenLevelWithAnyCrash() throws Exception {
        SettingsActivity settings = openSettingsWithLogHost();
        ((ListPreference) settings.findPreference("prefs_key_file_log_level")).setValue("D");
        ShadowLooper.idleMainLooper();
        assertFalse(runStartedServices(SendLogsService.class).isEmpty());

        Log log = Log.getLog(DiagnosticsJobsTest.class);
        // At level D the verbose line must be left out of the file and the debug line kept.
        // commitBlocking writes both lines before restart closes the logger.
        log.v("file verbose");
        log.d("file debug");
        log.commitBlocking();
        restart();
        // The crash comes after the restart, so the file log of the restarted app must record it
        // next to the line written before.
        crashOnAThread("file crash");

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(settings, "prefs_key_send_file_logs");
        assertEquals(1, runStartedServices(SendLogsService.class).size());
        awaitReceived("file debug");
        awaitReceived("file crash");
        assertFalse(String.valueOf(mReceived).contains("file verbose"));
        ShadowLooper.idleMainLooper();
        // After the upload answers 200, idling the main looper shows the success toast.
        assertEquals(mContext.getString(R.string.file_log_send_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The process ends (the logger and the level in use with it) and the launcher starts a new
     * app over the stored settings and files; its data manager selects the last account again.
     */
    private void restart() throws Exception {
        // Closing flushes the current logger. Clearing the static instance makes the next
        // FileLogger.instance() build a new one, as a new process would.
        FileLogger.instance().close();
        ReflectionHelpers.setStaticField(FileLogger.class, "sInstance", null);
        // A new process starts with file logging off until the restarted app reads the stored
        // level.
        Log.setFileLogLevel(Level.OFF.getValue());
        Application restarted = new MailApplication();
        // attach is not public, so it is called by reflection to bind the new application to the
        // same base context, and with it the same stored preferences and files.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, mContext.getBaseContext()));
        restarted.onCreate();
        // Runs the log service the restarted app may start, so callers begin with an empty service
        // queue.
        runStartedServices(SendLogsService.class);
        await(() -> CommonDataManager.from(mContext).getMailboxContext().getProfile() != null);
    }

    /** An exception no one catches ends a thread of the app. */
    private static void crashOnAThread(final String message) throws InterruptedException {
        // The sandbox's own thread group keeps its threads' exceptions; the system's hands them on.
        ThreadGroup system = Thread.currentThread().getThreadGroup();
        // Walks up to the root thread group, the one with no parent.
        while (system.getParent() != null) {
            system = system.getParent();
        }
        Thread crash = new Thread(system, new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        // join waits until the uncaught exception has been handled, so the crash is logged before
        // the caller goes on.
        crash.start();
        crash.join();
    }

    /** The settings from the main screen, with the file log host of this test. */
    private SettingsActivity openSettingsWithLogHost() throws Exception {
        signIn();
        // The file log host needs the full URL with scheme and path. It is committed before the
        // settings screen opens.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("prefs_key_file_log_host", "http://" + logHost() + "/logs").commit();
        return openSettings();
    }

    /** Sets one of the file log's settings as its dialog does, and runs what that starts. */
    private void choose(SettingsActivity settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        // setValue and setText store the value and notify the change listeners, as confirming the
        // dialog would. Idling and draining then run what that change started.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else {
            ((EditTextPreference) preference).setText(value);
        }
        ShadowLooper.idleMainLooper();
        runStartedServices(SendLogsService.class);
    }

    /** "Send log files" in the settings from the main screen uploads the crash from the chosen directory. */
    private void assertSendLogsUploadsFrom(File chosen, String crash) throws Exception {
        clickRow(openSettings(), "prefs_key_send_file_logs");
        List<Intent> sent = runStartedServices(SendLogsService.class);
        assertEquals(1, sent.size());
        // The service must be told to read the "logs" folder inside the chosen directory, not the
        // chosen directory itself.
        assertEquals(new File(chosen, "logs").getPath(), sent.get(0).getStringExtra(SendLogsService.LOGS_DIR_EXTRA));
        awaitReceived(crash);
    }

    @Test
    public void sendLogsRowUploadsACrashAfterARestartFromTheDirectoryChosenAfterTheLevel() throws Exception {
        // The directory name contains a space, so the path is passed and stored with it.
        File chosen = new File(mContext.getFilesDir(), "my logs");
        SettingsActivity settings = openSettingsWithLogHost();
        // This test sets the level before the directory and crashes after the restart; the next
        // test reverses both, so each order must still upload the crash from the chosen directory.
        choose(settings, "prefs_key_file_log_level", "W");
        choose(settings, "prefs_key_file_log_directory", chosen.getPath());
        restart();
        crashOnAThread("crash after the restart");

        assertSendLogsUploadsFrom(chosen, "crash after the restart");
    }

    @Test
    public void sendLogsRowUploadsACrashBeforeARestartFromTheDirectoryChosenBeforeTheLevel() throws Exception {
        File chosen = new File(mContext.getFilesDir(), "my logs");
        SettingsActivity settings = openSettingsWithLogHost();
        choose(settings, "prefs_key_file_log_directory", chosen.getPath());
        choose(settings, "prefs_key_file_log_level", "W");
        crashOnAThread("crash before the restart");
        restart();

        assertSendLogsUploadsFrom(chosen, "crash before the restart");
    }

    // a log file that can't be read ends the send as failed
    @Test
    public void sendOfALogFileThatCannotBeReadFails() throws Exception {
        // a folder stands where the log file is expected
        File logFile = new File(mContext.getFilesDir(), "application_0.log.1");
        // mkdirs makes application_0.log.1 a folder with a child, so the path exists but cannot be
        // read as a file.
        assertTrue(new File(logFile, "entry").mkdirs());
        SendStatisticsCommand send = new DefaultSendStatisticsCommand(new LogFileData(logFile.getPath()),
                "http://" + logHost() + "/logs", null);
        send.executeCommand();
        // The command must report failure rather than succeed with an empty upload.
        assertFalse(send.isOkResult());
    }

    @Test
    public void adbLogKeepsTheLevelsItsClassNames() {
        // Clears earlier entries so only the two lines logged here are counted.
        ShadowLog.clear();
        Log log = Log.getLog(WarnOnly.class);
        log.d("quiet");
        log.w("loud");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("WarnOnly");
        assertEquals(1, items.size());
        assertEquals("loud", items.get(0).msg);
    }

    @Test
    public void fileLogRotatesWithinTheFileCountAndSize() {
        File dir = new File(mContext.getFilesDir(), "rotation");
        // A 2000-byte limit and two files force rotation. The limits are static, so the finally
        // block restores the defaults even if logging throws.
        AsyncFileHandler.setFileLogSizeLimitInBytes(2000);
        AsyncFileHandler.setMaxFileCount(2);
        try {
            FileLogger.instance().setDirectory(dir.getPath(), dir.getPath());
            // A hundred events exceed 2000 bytes several times, so the logger has to rotate more
            // than once.
            for (int i = 0; i < 100; i++) {
                Event event = new Event("Rotation");
                event.addParam("message", "line " + i);
                FileLogger.instance().log(event);
            }
            FileLogger.instance().close();
        } finally {
            AsyncFileHandler.setFileLogSizeLimitInBytes(FileLogger.FILE_SIZE_BYTES_LIMIT);
            AsyncFileHandler.setMaxFileCount(FileLogger.MAX_FILES_COUNT);
        }
        File logs = new File(dir, "logs");
        File newest = new File(logs, "application_0.log.0");
        // The newest file may go up to 500 bytes over the 2000-byte limit but must not be empty.
        // The older file must hold data, and with a limit of two files a third must never exist.
        assertTrue(newest.length() > 0 && newest.length() < 2500);
        assertTrue(new File(logs, "application_0.log.1").length() > 0);
        assertFalse(new File(logs, "application_0.log.2").exists());
    }
}
