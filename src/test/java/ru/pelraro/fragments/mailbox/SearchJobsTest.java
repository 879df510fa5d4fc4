package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;

import ru.pelraro.ProviderGreenMail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;

import tormail.mail.ru.R;

import unnamed.MailsFragment;

/**
 * E1, mail search, from its starts (the list's search item, "find mails from" in a message), for an
 * IMAP account against GreenMail on the ports that assets/providers.json gives example.test.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail mGreenMail;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mGreenMail = ProviderGreenMail.start();
        mGreenMail.setUser(LOGIN, LOGIN, PASSWORD);
        Store store = imap();
        for (String name : new String[]{"Drafts", "Sent", "Spam", "Trash"}) {
            store.getFolder(name).create(Folder.HOLDS_MESSAGES);
        }
        store.close();

        mContext = RuntimeEnvironment.getApplication();
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        userData.putString("transport_type", MailboxProfile.TransportType.IMAP.toString());
        AccountManager.get(mContext).addAccountExplicitly(new Account(LOGIN, Authenticator.ACCOUNT_TYPE), PASSWORD, userData);
        final CommonDataManager dataManager = CommonDataManager.from(mContext);
        MailboxProfile profile = new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP);
        dataManager.submitRequest(new RefreshAccounts(mContext, Collections.singletonList(profile)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataManager.getAccount(LOGIN) != null;
            }
        });
        dataManager.setAccount(dataManager.getAccount(LOGIN));
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private Store imap() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, LOGIN, PASSWORD);
        return store;
    }

    /** Puts a message from this sender with this subject into a folder of the server. */
    private void deliver(String folder, String from, String subject) throws Exception {
        Store store = imap();
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.setSentDate(new java.util.Date());
        store.getFolder(folder).appendMessages(new Message[]{message});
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

    private static List<String> subjects(MailsAbstractFragment fragment) {
        List<String> subjects = new ArrayList<>();
        if (fragment != null && fragment.getView() != null) {
            BaseMailMessagesAdapter<? extends MailItem<?>, ?> adapter = fragment.getAdapter2();
            for (MailItem<?> item : adapter.getItems()) {
                subjects.add(item.getSubject());
            }
        }
        Collections.sort(subjects);
        return subjects;
    }

    private static void awaitSubjects(final MailsAbstractFragment fragment, final String... expected) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subjects(fragment).equals(Arrays.asList(expected));
            }
        });
    }

    private static EditText queryField(SearchActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        throw new AssertionError("no query field");
    }

    private MailsFragment openInbox(SlideStackActivity main, final String lastSubject) throws Exception {
        final MailsFragment list = find(main, MailsFragment.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subjects(list).contains(lastSubject);
            }
        });
        return list;
    }

    /** Opens the message of the list's row with this subject, as a tap on the row does. */
    @SuppressWarnings("unchecked")
    static ReadActivity openReader(final MailsFragment list, final String subject) throws Exception {
        final BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>[] row = new BaseMailMessagesAdapter.ItemViewHolder[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView view = list.getRecyclerView();
                for (int i = 0; i < view.getChildCount(); i++) {
                    RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
                    if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder
                            && subject.equals(((BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder).getItem().getSubject())) {
                        row[0] = (BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder;
                    }
                }
                return row[0] != null;
            }
        });
        row[0].onClick(row[0].itemView);
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = find(reader, MailViewFragment.class);
                return view != null && view.getMessageContent() != null;
            }
        });
        return reader;
    }

    // E1: the list's search item opens the search screen for the current folder; the query runs on
    // the server too, so it finds mail the list has not loaded yet
    @Test
    public void searchFromTheListFindsMatchesOnTheServer() throws Exception {
        deliver("INBOX", "alice@example.test", "Budget plan");
        deliver("INBOX", "alice@example.test", "Lunch");
        deliver("Sent", LOGIN, "Re: budget");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment list = openInbox(main, "Lunch");
        deliver("INBOX", "carol@example.test", "Budget review");

        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText query = queryField(search);
        query.setText("budget");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitSubjects(find(search, SearchMailsFragment.class), "Budget plan", "Budget review");
    }

    // E1 from B5: "find mails from" on a sender in a message searches every folder but spam and trash
    @Test
    public void findMailsFromASenderSearchesAllFoldersButSpam() throws Exception {
        deliver("INBOX", "alice@example.test", "Hello");
        deliver("INBOX", "carol@example.test", "Other");
        deliver("Sent", "alice@example.test", "Shared note");
        deliver("Spam", "alice@example.test", "Cheap offer");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        MailsFragment list = openInbox(main, "Other");

        final ReadActivity reader = openReader(list, "Hello");
        // as the sender's bubble in the message view does
        MailViewFragment view = find(reader, MailViewFragment.class);
        view.onSearch("alice@example.test");
        Intent intent = shadowOf(reader).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("alice@example.test", queryField(search).getText().toString());
        awaitSubjects(find(search, SearchMailsFragment.class), "Hello", "Shared note");
    }
}
