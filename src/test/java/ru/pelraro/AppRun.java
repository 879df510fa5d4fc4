package ru.pelraro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

import standin.mailapi.MailApiServer;

/**
 * Runs the app in Robolectric (the README's start command; not a test, surefire's default
 * includes leave it out): GreenMail on the IMAP/SMTP ports that assets/providers.json gives
 * example.test, the mail API stand-in on a free port behind the app's host preferences, the
 * account bob@example.test signed in, then the launcher; prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    /**
     * Fixed ports, because the app's provider config points at them; run checks both before
     * starting anything.
     */
    private static final int IMAP_PORT = 3143;
    private static final int SMTP_PORT = 3025;

    @Test
    public void run() throws Exception {
        // Fails at once with a readable message, rather than with a bind error from GreenMail,
        // when another process holds either port.
        assertTrue("port " + IMAP_PORT + " or " + SMTP_PORT + " (assets/providers.json) is taken", isFree(IMAP_PORT) && isFree(SMTP_PORT));
        // The SMTP setup is kept in its own variable because sendTextEmail needs it to deliver the
        // seed message.
        ServerSetup smtp = new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        GreenMail greenMail = new GreenMail(new ServerSetup[]{smtp, new ServerSetup(IMAP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        MailApiServer apiServer = new MailApiServer();
        try {
            greenMail.start();
            // The email and login are the same string, so the login the app signs in with matches
            // the GreenMail user.
            GreenMailUser user = greenMail.setUser(LOGIN, LOGIN, PASSWORD);
            // Created in addition to the INBOX GreenMail makes by default, so the app finds its
            // usual folders on the IMAP server.
            for (String folder : new String[]{"Drafts", "Spam", "Sent", "Trash"}) {
                greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
            }
            // Gives the inbox one message for the app to list.
            GreenMailUtil.sendTextEmail(LOGIN, "alice@example.test", "Welcome", "Hello Bob", smtp);

            Context context = RuntimeEnvironment.getApplication();
            // useApiServer returns the port the API server got, which is printed below so the
            // server can also be reached by hand.
            int apiPort = JobTestSupport.useApiServer(context, apiServer);
            System.out.println("GreenMail IMAP 127.0.0.1:" + IMAP_PORT + ", SMTP 127.0.0.1:" + SMTP_PORT + "; mail API stand-in 127.0.0.1:" + apiPort);
            // what a sign-in leaves: the system account and the profile in the app's database
            JobTestSupport.useAccount(context, new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP),
                    "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());

            // setup() takes the activity through create, start, resume and visible, just as a real
            // launch does.
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            for (int hop = 0; hop < 3; hop++) {
                final Activity current = screen;
                // A one-element array, so the anonymous Callable can hand the started intent back
                // out.
                final Intent[] next = new Intent[1];
                boolean moved = await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        next[0] = shadowOf(current).getNextStartedActivity();
                        return next[0] != null;
                    }
                }, BaseSettingsActivity.getSplashDelay(context) + 5000);
                if (!moved) {
                    // No activity was started within the wait, so the current screen is the last
                    // one.
                    break;
                }
                // Loads the next activity's class from the intent's component and passes the
                // intent itself, so its extras reach the new screen.
                screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            }
            // A condition that never holds: this only runs the looper for 5000 ms so that the last
            // screen can load its data.
            await(() -> false, 5000);
            System.out.println("=== " + screen.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
            System.out.println("===");
        } finally {
            apiServer.stop();
            greenMail.stop();
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field falls back to its hint, so input fields still print what they ask
            // for.
            if (TextUtils.isEmpty(text)) {
                text = ((TextView) view).getHint();
            }
            if (!TextUtils.isEmpty(text)) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Runs the main looper, its clock included, until the condition holds or the time is up. */
    private static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // Each round checks the condition, moves the looper clock 100 ms forward and sleeps 50 ms
        // of real time for background threads. waited counts looper time, so 5000 means 50 rounds
        // and then one last check.
        for (long waited = 0; waited < millis; waited += 100) {
            if (condition.call()) {
                return true;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return condition.call();
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
