package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.icegreen.greenmail.util.GreenMail;

import ru.pelraro.ProviderGreenMail;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.DirectIntentReceiver;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.ThreadMessagesActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.MailsFragment;

/**
 * The mailbox jobs from their starts, for an IMAP account against GreenMail on the ports that
 * assets/providers.json gives example.test, and for an HTTP account against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxJobsTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    private static final String HTTP_LOGIN = "user@example.test";

    private GreenMail mGreenMail;
    private MailApiServer mServer;
    private ActivityController<SlideStackActivity> mMainScreen;
    private Context mContext;
    private CommonDataManager mDataManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(mContext);
    }

    /** GreenMail on the ports providers.json gives example.test, and its user as the current account. */
    private void imapAccount() throws Exception {
        mGreenMail = ProviderGreenMail.start();
        mGreenMail.setUser(LOGIN, LOGIN, PASSWORD);
        Store store = imap();
        for (String name : new String[]{"Drafts", "Sent", "Spam", "Trash", "Work"}) {
            store.getFolder(name).create(Folder.HOLDS_MESSAGES);
        }
        store.close();

        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        userData.putString("transport_type", MailboxProfile.TransportType.IMAP.toString());
        useAccount(new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP), userData);
        // the new account's first sync (started by setAccount) must end before the test delivers,
        // or the list's load joins that earlier, still running sync and misses the new messages
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mDataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, LOGIN) != null
                        && RequestArbitor.from(mContext).hasNoActiveRequests();
            }
        });
    }

    /** The mail API stand-in with its seeded user as the current account. */
    private void httpAccount() throws Exception {
        mServer = new MailApiServer();
        int port = mServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("ru.pelraro.preference_scheme_" + MailApiInterfaceProvider.HOST_NAME, "http")
                .putString("ru.pelraro.preference_host_" + MailApiInterfaceProvider.HOST_NAME, "127.0.0.1:" + port)
                .commit();
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        useAccount(new MailboxProfile(HTTP_LOGIN, "secret1"), userData);
    }

    private void useAccount(MailboxProfile profile, Bundle userData) throws Exception {
        final String login = profile.getLogin();
        AccountManager.get(mContext).addAccountExplicitly(new Account(login, "tormail.pelraro.ru"), profile.getPassword(), userData);
        mDataManager.submitRequest(new RefreshAccounts(mContext, Collections.singletonList(profile)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mDataManager.getAccount(login) != null;
            }
        });
        mDataManager.setAccount(mDataManager.getAccount(login));
    }

    @After
    public void tearDown() {
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    private Store imap() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, LOGIN, PASSWORD);
        return store;
    }

    /** Puts messages with these subjects into the inbox, the first one oldest. */
    private void deliver(String... subjects) throws Exception {
        Store store = imap();
        Folder inbox = store.getFolder("INBOX");
        long time = System.currentTimeMillis() - subjects.length * 60000L;
        for (String subject : subjects) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("alice@example.test"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
            message.setSubject(subject);
            message.setText("Body of " + subject);
            message.setSentDate(new java.util.Date(time += 60000L));
            inbox.appendMessages(new Message[]{message});
        }
        store.close();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F find(FragmentActivity activity, Class<F> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (F) fragment;
            }
        }
        return null;
    }

    private static List<String> folderNames(FoldersFragment fragment) {
        List<String> names = new ArrayList<>();
        if (fragment != null && fragment.folderPresenter != null) {
            for (int i = 0; i < fragment.folderPresenter.getCount(); i++) {
                Object item = fragment.folderPresenter.getItem(i);
                if (item instanceof MailBoxFolder) {
                    names.add(((MailBoxFolder) item).getName());
                }
            }
        }
        return names;
    }

    private static List<String> subjects(MailsAbstractFragment fragment) {
        List<String> subjects = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            BaseMailMessagesAdapter<? extends MailItem<?>, ?> adapter = fragment.getAdapter2();
            for (MailItem<?> item : adapter.getItems()) {
                subjects.add(item.getSubject());
            }
        }
        return subjects;
    }

    private SlideStackActivity openMainScreen() {
        mMainScreen = Robolectric.buildActivity(SlideStackActivity.class).setup();
        return mMainScreen.get();
    }

    @Test
    public void folderListShowsTheServersFolders() throws Exception {
        imapAccount();
        final SlideStackActivity activity = openMainScreen();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> names = folderNames(find(activity, FoldersFragment.class));
                return names.size() >= 5 && names.contains("Spam");
            }
        });
    }

    @Test
    public void messageListShowsTheInboxAndLoadsMore() throws Exception {
        imapAccount();
        String[] subjects = new String[62];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = "m" + (i + 1);
        }
        deliver(subjects);
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subjects(fragment).contains("m62");
            }
        });
        assertEquals(60, subjects(fragment).size());
        assertFalse(subjects(fragment).contains("m1"));

        // as the list's load-more decoration does at the end of the list
        fragment.getMessagesController().getEndlessAdapter().getDataSource()
                .loadMoreHeaders(fragment.getAdapter2().getItemCount());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subjects(fragment).contains("m1");
            }
        });
        assertEquals(62, subjects(fragment).size());
    }

    private MailsFragment openInbox(String... subjects) throws Exception {
        imapAccount();
        deliver(subjects);
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        final String last = subjects[subjects.length - 1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subjects(fragment).contains(last);
            }
        });
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private static BaseMailMessagesAdapter.ItemViewHolder<?, ? extends MailItem<?>> row(MailsFragment fragment, String subject) {
        RecyclerView list = fragment.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder
                    && String.valueOf(((BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder).getItem().getSubject()).endsWith(subject)) {
                return (BaseMailMessagesAdapter.ItemViewHolder<?, ? extends MailItem<?>>) holder;
            }
        }
        return null;
    }

    private static Comparable<?> idOf(MailsFragment fragment, String subject) {
        for (MailItem<?> item : fragment.getAdapter2().getItems()) {
            if (subject.equals(item.getSubject())) {
                return (Comparable<?>) item.getId();
            }
        }
        throw new AssertionError("no item " + subject);
    }

    private Message serverMessage(String folder, String subject) throws Exception {
        Store store = imap();
        Folder box = store.getFolder(folder);
        box.open(Folder.READ_ONLY);
        for (Message message : box.getMessages()) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void readsAMessageFromTheList() throws Exception {
        final MailsFragment fragment = openInbox("hello");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(fragment, "hello") != null;
            }
        });
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(fragment, "hello");
        row.onClick(row.itemView);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(mContext.getString(R.string.action_read_ordinal_message), intent.getAction());

        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = find(reader, MailViewFragment.class);
                return view != null && view.getMessageContent() != null;
            }
        });
        assertTrue(find(reader, MailViewFragment.class).getBodyHtml().contains("Body of hello"));
    }

    /** Runs the jobs the app handed to its direct job runner, as the system would. */
    private void runStartedJobs() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(new ComponentName(mContext, OfflineSyncTaskService.class),
                Robolectric.buildService(OfflineSyncTaskService.class).create().get().onBind(null));
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && DirectIntentReceiver.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(DirectIntentReceiver.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void marksReadAndFlagsOnTheServer() throws Exception {
        MailsFragment fragment = openInbox("first", "second");
        final Comparable<?> first = idOf(fragment, "first");
        fragment.markItem(MarkOperation.UNREAD_UNSET, first);
        // the read mark's sync must end first: the arbitor shares one run among equal sync
        // commands, so the flag's sync asked for while it runs would be absorbed by it
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedJobs();
                return serverMessage("INBOX", "first").isSet(Flags.Flag.SEEN)
                        && RequestArbitor.from(mContext).hasNoActiveRequests();
            }
        });
        fragment.markItem(MarkOperation.FLAG_SET, first);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedJobs();
                Message message = serverMessage("INBOX", "first");
                return message.isSet(Flags.Flag.SEEN) && message.isSet(Flags.Flag.FLAGGED);
            }
        });
        assertFalse(serverMessage("INBOX", "second").isSet(Flags.Flag.SEEN));
    }

    private int serverCount(String folder) throws Exception {
        Store store = imap();
        int count = store.getFolder(folder).getMessageCount();
        store.close();
        return count;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V findView(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return (V) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text (if the dialog asks for one) into the latest dialog and presses its positive button. */
    private static void answerLatestDialog(String text) throws Exception {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        // the app's own dialog and the platform ones all have getButton
        ((View) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, Dialog.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }

    // B2: emptying the trash from the folder list over IMAP
    @Test
    public void trashIsEmptiedFromTheFolderList() throws Exception {
        imapAccount();
        Store store = imap();
        Folder trash = store.getFolder("Trash");
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject("old");
        message.setText("x");
        trash.appendMessages(new Message[]{message});
        store.close();
        final SlideStackActivity activity = openMainScreen();
        await(() -> folderNames(find(activity, FoldersFragment.class)).contains("Trash"));
        FoldersFragment folders = find(activity, FoldersFragment.class);
        folders.onCleanRequested(folder(folders, "Trash"));
        answerLatestDialog(null);
        await(() -> serverCount("Trash") == 0);
    }

    private static MailBoxFolder folder(FoldersFragment fragment, String name) {
        for (int i = 0; i < fragment.folderPresenter.getCount(); i++) {
            Object item = fragment.folderPresenter.getItem(i);
            if (item instanceof MailBoxFolder && name.equals(((MailBoxFolder) item).getName())) {
                return (MailBoxFolder) item;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** Opens the "Welcome" thread from its row of the list, as a tap does, and waits for its two messages. */
    private ThreadMessagesFragment openWelcomeThread() throws Exception {
        httpAccount();
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        await(() -> row(fragment, "Welcome") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(fragment, "Welcome");
        row.onClick(row.itemView);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(mContext.getString(R.string.action_view_thread), intent.getAction());
        final ThreadMessagesActivity thread = Robolectric.buildActivity(ThreadMessagesActivity.class, intent).setup().get();
        await(() -> subjects(find(thread, ThreadMessagesFragment.class)).size() == 2);
        return find(thread, ThreadMessagesFragment.class);
    }

    // B4: a thread row of the list opens the thread screen, which lists the thread's messages
    @Test
    public void threadRowOpensTheThreadWithItsMessages() throws Exception {
        assertTrue(subjects(openWelcomeThread()).containsAll(Arrays.asList("Welcome", "Re: Welcome")));
    }

    /** A request to the stand-in as another device of the account makes it; returns the reply. */
    private String otherDevice(String path, String form) throws Exception {
        String url = "http://127.0.0.1:" + mServer.getPort() + "/api/v1/";
        String session = new JSONObject(post(url + "auth/login", "Login=user%40example.test&Password=secret1", null))
                .getJSONObject("body").getString("session");
        return post(url + path, form, session);
    }

    private static String post(String url, String form, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (session != null) {
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    // B4: a reply sent into the thread elsewhere shows up in the open thread screen after a pull-to-refresh
    @Test
    public void pullToRefreshBringsTheThreadsNewMessage() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        Object welcome = null;
        for (MailItem<?> item : messages.getAdapter2().getItems()) {
            welcome = "Welcome".equals(item.getSubject()) ? item.getId() : welcome;
        }
        otherDevice("messages/send", "to=friend%40example.test&subject=Re%3A+Welcome+again&body_text=More&reply=" + welcome);
        // Robolectric draws no frames, so the spinner's end never calls the listener the screen
        // set on its layout: call it as that end does
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        messages.getRefreshLayout().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(messages.getRefreshLayout())).onRefresh();
        await(() -> subjects(messages).contains("Re: Welcome again"));
        assertEquals(3, subjects(messages).size());
        await(() -> !messages.getRefreshLayout().isRefreshing());
    }

    // B4: deleting the thread from the popup of the thread screen's header moves it to the trash
    // on the server and leaves the screen
    @Test
    public void threadPopupDeletesTheThread() throws Exception {
        final ThreadMessagesFragment messages = openWelcomeThread();
        messages.getView().findViewById(R.id.thread_header_overflow).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        int delete = ThreadHeaderPopupWindow.ThreadAction.DELETE_THREAD.ordinal();
        ((ListView) popup.getContentView().findViewById(R.id.popup_list)).performItemClick(null, delete, delete);
        await(() -> {
            runStartedJobs();
            return mServer.getSubjects(HTTP_LOGIN, 500002L).containsAll(Arrays.asList("Welcome", "Re: Welcome"));
        });
        assertFalse(mServer.getSubjects(HTTP_LOGIN, 0L).contains("Welcome"));
        await(() -> messages.getActivity() == null || messages.getActivity().isFinishing());
    }

    // B4: the threads setting turned off elsewhere reaches the app with its next sync, which
    // saves it and shows the list as single messages
    @Test
    public void threadsSettingFromTheServerIsSavedOnSync() throws Exception {
        httpAccount();
        final MailsFragment fragment = find(openMainScreen(), MailsFragment.class);
        await(() -> row(fragment, "Welcome") != null);
        assertEquals(2, subjects(fragment).size());
        otherDevice("settings/threads/save", "threads=false");
        fragment.loadFolderData();
        await(() -> subjects(fragment).size() == 3);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(HTTP_LOGIN)), true));
    }

    // the screens reload on a change of folder only: choosing the current folder again (or the
    // inbox fallback after a folder reload while the inbox is shown) must not restart them
    @Test
    public void screensFollowAChangeOfFolderOnly() {
        final List<Long> seen = new ArrayList<>();
        mDataManager.addContextChangedListener(context -> seen.add(context.getFolderId()));
        mDataManager.setFolderId(mDataManager.getCurrentFolderId());
        mDataManager.setFolderId(950L);
        mDataManager.setFolderId(950L);
        assertEquals(Collections.singletonList(950L), seen);
    }
}
