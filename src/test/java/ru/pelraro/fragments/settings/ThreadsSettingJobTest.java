/*
 * Robolectric tests that switch the threads setting of an account against a MailApiServer seeded
 * from a JSON file. Each test checks both the server's flag and
 * BaseSettingsActivity.isThreadsMode. Every test calls httpAccount first. It builds the server
 * from the seed with the threads value rewritten, points the app at it, adds and refreshes the
 * account, and waits until RequestArbitor reports no active requests. tearDown waits for the queue
 * to drain again before it stops the server, so requests still running when the test ends finish
 * first.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import standin.mailapi.MailApiServer;

/**
 * The threads setting of an HTTP account: switched from its settings screen, or turned on by the
 * threads plate, it is saved on the mail API stand-in and then locally.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadsSettingJobTest {

    private static final String LOGIN = "user@example.test";

    /**
     * JUnit creates a new instance for each test, so this field holds the application of the
     * current test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Null until httpAccount runs.
     */
    private MailApiServer mServer;

    /** The stand-in (its account's threads as given) and its account, current. */
    private void httpAccount(boolean threads) throws Exception {
        String seed = new String(Files.readAllBytes(new File("stubs/standin/mailapi/seed.json").toPath()), "UTF-8");
        // The replace matches only the exact text "threads": true with one space. For example,
        // httpAccount(false) yields "threads": false, and httpAccount(true) leaves the seed as it
        // is.
        mServer = new MailApiServer(new ByteArrayInputStream(
                seed.replace("\"threads\": true", "\"threads\": " + threads).getBytes("UTF-8")));
        useApiServer(mApp, mServer);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        addAccount(mApp, profile, "type", "DEFAULT");
        refreshAccountNow(mApp, profile);
        // the account's first sync and the screen's load of the server's value end first
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
    }

    @After
    public void tearDown() throws Exception {
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
        mServer.stop();
    }

    @Test
    public void threadsSwitchedOffOnTheSettingsScreenReachTheServer() throws Exception {
        httpAccount(true);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Preference row = settings.findPreference("threads");
        assertTrue(row.isEnabled());
        // performClick taking a PreferenceScreen is not public, so it is called by reflection; the
        // row answers by starting ThreadPreferenceActivity.
        ReflectionHelpers.callInstanceMethod(row, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        Intent open = shadowOf(settings).getNextStartedActivity();
        // The thread screen is built from the intent the settings screen started, and its checkbox
        // key is derived from the profile.
        ThreadPreferenceActivity screen = Robolectric.buildActivity(ThreadPreferenceActivity.class, open).setup().get();
        final CheckBoxPreference threads = (CheckBoxPreference) screen.findPreference(
                ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(LOGIN)));
        // The test waits for the screen's own requests before requiring that the box shows the
        // server's true.
        await(() -> RequestArbitor.from(mApp).hasNoActiveRequests());
        assertTrue(threads.isChecked());

        // After the click, the test waits until the box reads unchecked, then requires both the
        // server flag and the local mode to be off.
        ReflectionHelpers.callInstanceMethod(threads, "onClick");

        await(() -> !threads.isChecked());
        assertFalse(mServer.isThreadsEnabled(LOGIN));
        assertFalse(BaseSettingsActivity.isThreadsMode(mApp));
    }

    @Test
    public void threadsPlateTurnsThreadsOnOnTheServer() throws Exception {
        httpAccount(false);
        Plate plate = new Plate();
        plate.setTypeId(PlateType.THREADS);
        // A plain FragmentActivity is set up only to give the plate action an activity to run in.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        new PlatePendingAction.EnableThreads().execute(activity, plate);

        // The server flag and the local setting are polled together until both are true.
        await(() -> mServer.isThreadsEnabled(LOGIN) && BaseSettingsActivity.isThreadsMode(mApp));
    }
}
