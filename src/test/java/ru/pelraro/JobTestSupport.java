package ru.pelraro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.icegreen.greenmail.util.GreenMail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.AbstractJobService;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.view.slide.SlideStackView;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.AccountsFragment;
import unnamed.CommandFactory;
import unnamed.ConfigurationManager;
import unnamed.SmsLoginFragment;

/** What the job tests share: waits on the main looper, the app's screens and jobs, the servers and the account. */
public final class JobTestSupport {

    /** The wait bound of {@link #await(Callable)}. */
    public static final long WAIT = 20000;

    private JobTestSupport() {
    }

    /** Runs the main looper, at least once, until the condition holds; fails after {@link #WAIT} ms. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(WAIT, condition);
    }

    /** Runs the main looper, at least once, until the condition holds; fails after this many ms. */
    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        await("timed out", millis, condition);
    }

    /**
     * Runs the main looper, at least once, until the condition holds; fails after this many ms,
     * saying what did not happen.
     */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue(what + ", last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** As {@link #await(long, Callable)}, but moves the looper's clock on as it runs it (see {@link #runLooperFor}). */
    public static void awaitWithClock(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runLooperFor(50);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for this much of its clock in steps of 10 ms: the row and refresh
     * animations post their next frame at once, so the clock has to move between the frames.
     */
    public static void runLooperFor(int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int time = 0; time < millis; time += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int task = 0; task < 100 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
        }
    }

    /**
     * Swipes a list row to the left as a finger would and returns the quick actions it reveals
     * (archive-or-delete, spam, move, flag, read).
     */
    public static ViewGroup swipeToQuickActions(View row) {
        QuickActionView view = (QuickActionView) row;
        int y = view.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 5, y, 0));
        for (int x = view.getWidth() - 40; x > 0; x -= 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now += 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now += 16, MotionEvent.ACTION_UP, 0, y, 0));
        runLooperFor(500);
        return (ViewGroup) view.getChildAt(1);
    }

    /** Starts the launcher and, once its delayed access event has run, lets the splash delay pass. */
    public static SplashScreenActivity startSplash() throws Exception {
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        await(() -> splash.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper(BaseSettingsActivity.getSplashDelay(splash), TimeUnit.MILLISECONDS);
        return splash;
    }

    /** Waits for the next screen the activity starts. */
    public static Intent awaitNextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * From the sign-in form the launcher opened, back to the service chooser and on to the my.com
     * service's phone sign-in, past the service's tutorial; answers the phone screen.
     */
    public static View openPhoneSignIn(FragmentActivity login) {
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        login.getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView()
                .findViewWithTag(EmailServiceResources.MailServiceResources.MYCOM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the tutorial of the service, page by page
        while (!(login.getSupportFragmentManager().findFragmentByTag("login_fragment_tag") instanceof SmsLoginFragment)) {
            login.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return login.getSupportFragmentManager().findFragmentByTag("login_fragment_tag").getView();
    }

    /**
     * Drags the front slide of the main screen aside as a finger does, which shows the slide under
     * it (under the message list the folders, under the folders the accounts); the slide stack.
     */
    public static SlideStackView slideAside(FragmentActivity main) {
        SlideStackView stack = findView(main.getWindow().getDecorView(), SlideStackView.class);
        int x = 10;
        int y = stack.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        while (x < stack.getWidth() * 3 / 4) {
            x += 20;
            stack.dispatchTouchEvent(MotionEvent.obtain(now, now += 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now += 50, MotionEvent.ACTION_UP, x, y, 0));
        runLooperFor(1000);
        return stack;
    }

    /** The account list of the main screen, opened as a finger does: two slides dragged aside. */
    public static AccountsFragment openAccountList(FragmentActivity main) {
        slideAside(main);
        slideAside(main);
        AccountsFragment accounts = find(main, AccountsFragment.class);
        assertTrue("no account list shown", accounts != null && accounts.getView().isShown());
        return accounts;
    }

    /** The position of this folder in the main screen's folder slide, once it is listed there. */
    public static int folderPosition(Activity main, final String name) throws Exception {
        final ListView folders = (ListView) main.findViewById(R.id.folder_list);
        final int[] row = {-1};
        await(() -> {
            for (int i = 0; i < folders.getCount() && row[0] < 0; i++) {
                Object item = folders.getItemAtPosition(i);
                row[0] = item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName()) ? i : -1;
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** Draws the screen, as the system does when it shows it. */
    public static void draw(Activity screen) {
        View view = screen.getWindow().getDecorView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps this folder in the main screen's folder slide, and lets the slides that follow run. */
    public static void tapFolder(Activity main, String name) throws Exception {
        int row = folderPosition(main, name);
        ListView folders = (ListView) main.findViewById(R.id.folder_list);
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, folders.getItemIdAtPosition(row));
        runLooperFor(1000);
    }

    /** The shown button of the menu whose label reads this text, or null. */
    public static View shownButton(View root, String label) {
        if (root instanceof FloatingActionButton && root.isShown()) {
            TextView text = (TextView) root.getTag(R.id.fab_label);
            if (text != null && label.contentEquals(text.getText())) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownButton(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the row with this subject, which opens the reader for a result, deletes the message
     * from the reader's menu and hands the reader's result back to the screen that opened it.
     */
    public static void deleteInTheReader(Activity host, MailsAbstractFragment list, String subject) throws Exception {
        row(list, subject).onClick(row(list, subject).itemView);
        ShadowActivity.IntentForResult read = shadowOf(host).getNextStartedActivityForResult();
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, new Intent(read.intent)).setup().get();
        await(() -> find(reader, MailViewFragment.class).getMessageContent() != null);
        assertTrue(shadowOf(reader).clickMenuItem(R.id.toolbar_mailview_action_delete));
        await(() -> reader.isFinishing());
        shadowOf(host).receiveResult(read.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    /** Opens the reader's floating reply menu with its button and taps the entry with this label. */
    public static void tapReplyMenu(ActivityController<ReadActivity> reader, int label) {
        ReplyMenuFragment menu = find(reader.get(), ReplyMenuFragment.class);
        menu.getReplyAllButton().performClick();
        runLooperFor(500);
        View button = shownButton(menu.getView(), reader.get().getString(label));
        assertTrue("no " + reader.get().getString(label) + " in the reply menu", button != null);
        button.performClick();
    }

    /** The activity's first fragment of this type, or null. */
    public static <F extends Fragment> F find(FragmentActivity activity, Class<F> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The first view of this type under root (root included), or null. */
    public static <V extends View> V findView(View root, Class<V> type) {
        return findView(root, type, null);
    }

    /** The first view of this type under root whose text is this one (any text if null), or null. */
    public static <V extends View> V findView(View root, Class<V> type, CharSequence text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.toString().contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view under root showing this text, or null. */
    public static TextView findText(View root, CharSequence text) {
        return findView(root, TextView.class, text);
    }

    /** The subjects the list holds, sorted; none while the fragment or its view is missing. */
    public static List<String> subjects(MailsAbstractFragment fragment) {
        List<String> subjects = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            for (MailItem<?> item : fragment.getAdapter().getItems()) {
                subjects.add(item.getSubject());
            }
        }
        Collections.sort(subjects);
        return subjects;
    }

    /** The list's shown row of the item with this subject, or null. */
    @SuppressWarnings("unchecked")
    public static BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>> row(MailsAbstractFragment fragment, String subject) {
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        RecyclerView list = fragment.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder
                    && subject.equals(((BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder).getItem().getSubject())) {
                return (BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder;
            }
        }
        return null;
    }

    /** The id of the list's item with this subject. */
    public static Comparable<?> idOf(MailsAbstractFragment fragment, String subject) {
        for (MailItem<?> item : fragment.getAdapter().getItems()) {
            if (subject.equals(item.getSubject())) {
                return (Comparable<?>) item.getId();
            }
        }
        throw new AssertionError("no item " + subject);
    }

    /** The main screen of the current account, with its account list (where the settings entry is). */
    public static ActivityController<SlideStackActivity> openMainScreen() {
        return Robolectric.buildActivity(SlideStackActivity.class).setup();
    }

    /**
     * The settings as a user opens them from the main screen's account list; the main screen goes
     * behind them as the system moves it (paused, then stopped once the settings show).
     */
    public static ActivityController<SettingsActivity> openSettings(ActivityController<SlideStackActivity> main) {
        openAccountList(main.get()).getView().findViewById(R.id.settings_layout).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        main.stop();
        return settings;
    }

    /** As {@link #openSettings(ActivityController)}, from a new main screen. */
    public static SettingsActivity openSettings() {
        return openSettings(openMainScreen()).get();
    }

    /** Clicks the screen's row of this key as a user does; the screen the row starts, or null. */
    public static Intent clickRow(PreferenceActivity screen, String key) {
        Preference row = screen.findPreference(key);
        ReflectionHelpers.callInstanceMethod(row, "performClick",
                ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the offline sync jobs the app handed to its direct job runner, as the system would; true if there was one. */
    public static boolean runStartedJobs(Application app) throws Exception {
        return runStartedJobs(app, OfflineSyncTaskService.class);
    }

    /**
     * Runs the jobs of this service the app handed to its direct job runner, as the system would,
     * and waits for them to finish (the runner unbinds from the service), so that none goes on
     * into the next test; true if there was one.
     */
    public static boolean runStartedJobs(Application app, Class<? extends Service> jobService) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, jobService),
                Robolectric.buildService(jobService).create().get().onBind(null));
        final int unbound = shadowOf(app).getUnboundServiceConnections().size();
        int ran = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && DirectIntentReceiver.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(DirectIntentReceiver.class, started).create().startCommand(0, 1);
                ran++;
            }
        }
        final int finished = unbound + ran;
        await("the job did not finish", 30000, () -> shadowOf(app).getUnboundServiceConnections().size() >= finished);
        return ran > 0;
    }

    /** The direct driver runs the job it was started for, bound to the job's service; waits for it. */
    public static void runStartedJob(Application app, Class<? extends AbstractJobService> jobService) throws InterruptedException {
        Intent started = null;
        long start = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < start) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (next.getComponent() != null && DirectIntentReceiver.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertTrue("no job started", started != null);
        AbstractJobService service = Robolectric.setupService(jobService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, jobService), service.onBind(started));
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        Robolectric.buildService(DirectIntentReceiver.class, started).create().get().onStartCommand(started, 0, 1);
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(app).getUnboundServiceConnections().size() == unbound && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the job did not finish", shadowOf(app).getUnboundServiceConnections().size() > unbound);
    }

    /** The titles of the menu's top-level items, in order. */
    public static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Starts the mail API stand-in on a free port and points the app's API host and these other
     * hosts at it; the port. It waits first for the requests the app has running to end, such as
     * the configuration sync its start enqueued (see TestMailApplication): a request reads the
     * scheme and the host one after the other, and one that ran while they changed would take
     * the old https with the stand-in's port and wait out its read timeout.
     */
    public static int useApiServer(final Context context, MailApiServer server, String... otherHosts) throws Exception {
        int port = server.start(0);
        await("the app's requests did not end", WAIT, () -> RequestArbitor.from(context).hasNoActiveRequests());
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        List<String> hosts = new ArrayList<>(Collections.singletonList(MailApiInterfaceProvider.HOST_NAME));
        Collections.addAll(hosts, otherHosts);
        for (String host : hosts) {
            editor.putString("ru.pelraro.preference_scheme_" + host, "http")
                    .putString("ru.pelraro.preference_host_" + host, "127.0.0.1:" + port);
        }
        editor.commit();
        return port;
    }

    /**
     * Makes the app's configuration manager again, as the app's next start makes it, now that
     * {@link #useApiServer} has set the API host. The start's manager synced before that, with the
     * test app's first host, where nothing answers; the new one's sync asks the stand-in.
     */
    public static ConfigurationManager restartConfiguration(Context context) {
        ConfigurationManager manager = new ConfigurationManager(context);
        Locator.from(context).register(ConfigurationManager.class, manager);
        return manager;
    }

    /**
     * Has the FileProvider (UriUtils.fileToUri) read its folders again: it keeps them in a static
     * cache, and each test gets new ones, where the app's stay the same.
     */
    public static void resetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    /** Adds the system account of the app's type with this user data (key, value, ...), as a sign-in leaves it. */
    public static Account addAccount(Context context, MailboxProfile profile, String... userData) {
        Bundle data = new Bundle();
        for (int i = 0; i < userData.length; i += 2) {
            data.putString(userData[i], userData[i + 1]);
        }
        Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(account, profile.getPassword(), data);
        return account;
    }

    /** Has the app take in the account at once, on this thread, and makes it current. */
    public static void refreshAccountNow(Context context, MailboxProfile profile) {
        CommandFactory.create(new RefreshAccounts(context, Collections.singletonList(profile))).execute();
        CommonDataManager.from(context).setAccount(profile);
    }

    /** Adds the account, waits (up to 30 s, the longest of the set-ups) for the app's data manager to take it in and makes it current. */
    public static CommonDataManager useAccount(Context context, MailboxProfile profile, String... userData) throws Exception {
        return useAccount(30000, context, profile, userData);
    }

    /** As {@link #useAccount(Context, MailboxProfile, String...)}, waiting up to this many ms. */
    public static CommonDataManager useAccount(long millis, Context context, MailboxProfile profile, String... userData) throws Exception {
        final String login = profile.getLogin();
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // the app's start lists the accounts on another thread, and Robolectric's account manager
        // lists an account before its user data is in, which the app takes for a broken account
        await(millis, () -> dataManager.isInitialized());
        addAccount(context, profile, userData);
        dataManager.submitRequest(new RefreshAccounts(context, Collections.singletonList(profile)));
        await(millis, () -> dataManager.getAccount(login) != null);
        dataManager.setAccount(dataManager.getAccount(login));
        return dataManager;
    }

    /** An IMAP account of the app over GreenMail: added, current and through its first sync (up to 30 s). */
    public static CommonDataManager useImapAccount(Context context, String login, String password) throws Exception {
        return useImapAccount(30000, context, login, password);
    }

    /** As {@link #useImapAccount(Context, String, String)}, each of its two waits up to this many ms. */
    public static CommonDataManager useImapAccount(long millis, Context context, String login, String password) throws Exception {
        final CommonDataManager dataManager = useAccount(millis, context,
                new MailboxProfile(login, password).switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());
        // the account's first sync must end before the test delivers or opens its screens
        await(millis, () -> dataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, login) != null
                && RequestArbitor.from(context).hasNoActiveRequests());
        return dataManager;
    }

    /** GreenMail on the ports assets/providers.json gives example.test, with this user and these folders beside the inbox. */
    public static GreenMail startGreenMail(String login, String password, String... folders) throws Exception {
        GreenMail greenMail = ProviderGreenMail.start();
        greenMail.setUser(login, login, password);
        Store store = imap(login, password);
        for (String name : folders) {
            store.getFolder(name).create(Folder.HOLDS_MESSAGES);
        }
        store.close();
        return greenMail;
    }

    /**
     * A server on this port that takes each connection and closes it after this many ms without a
     * word: a send through it fails only after that time. Closing it stops it.
     */
    public static ServerSocket stallingServer(int port, final long millis) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread.sleep(millis);
                    socket.close();
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** A system provider as a test gives it: it answers queries and keeps nothing else. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The user's store on that GreenMail, connected. */
    public static Store imap(String login, String password) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, login, password);
        return store;
    }

    /**
     * The sent date of the first of count messages one minute apart that end now, or end before
     * noon where they would reach the hour from 12:00. GreenMail 2.1.13 reads an APPEND date with
     * a 12-hour pattern (dd-MMM-yyyy hh:mm:ss Z), so it keeps a message of 12:xx as 00:xx, older
     * than the rest; the app then rightly sorts it last.
     */
    public static long firstSentDate(int count) {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        long last = System.currentTimeMillis();
        long first = last - (count - 1) * 60000L;
        if (last >= noon.getTimeInMillis() && first < noon.getTimeInMillis() + 3600000L) {
            first = noon.getTimeInMillis() - count * 60000L;
        }
        return first;
    }

    /**
     * The app's SendMailService as the system runs it: every start goes to one instance, with
     * rising start ids. A test ends it before its mail server stops; a send left running would go
     * on into the next test, against its servers and app.
     */
    public static final class SendService {
        private final long mWait;
        private ServiceController<SendMailService> mService;
        private int mStartId;

        public SendService(long wait) {
            mWait = wait;
        }

        /** Waits for the app's next start of the service (other services' starts are passed over) and delivers it. */
        public void runStarted() throws Exception {
            final Intent[] started = new Intent[1];
            await(mWait, () -> {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return started[0] != null && started[0].getComponent() != null
                        && SendMailService.class.getName().equals(started[0].getComponent().getClassName());
            });
            deliver(started[0]);
        }

        public void deliver(Intent intent) {
            if (mService == null) {
                mService = Robolectric.buildService(SendMailService.class, intent).create();
            }
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }

        /** Waits until the service has handled every intent it got (it stops itself after the last). */
        public void awaitIdle() throws Exception {
            await(mWait, () -> shadowOf(mService.get()).getStopSelfId() == mStartId);
        }

        /** Waits for the last start to end and destroys the service; nothing when it never ran. */
        public void end() throws Exception {
            if (mService != null) {
                awaitIdle();
                mService.destroy();
            }
        }
    }
}
