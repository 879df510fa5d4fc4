/*
 * Robolectric tests that drive the reader, main list and search screens against a MailApiServer
 * seeded from a JSON string, with one HTTP account signed in. setUp builds the server, points the
 * app at it, adds the account and waits for the fetched configuration. listed lazily builds the
 * main screen and polls the local mail DAO until a subject arrives, and read opens that message
 * the way its list row does. Each test then works the screen and polls with await, since loading,
 * printing and server jobs finish asynchronously. Two shadows take part: one finishes every web
 * page load at once, and one records print job names in a static list that setUp clears.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.subjects;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;
import unnamed.MailsFragment;

/**
 * Extras of the reader (images on request, a link in the body, add the sender to contacts,
 * print, unsubscribe) and suggestions in the search field, for an HTTP account against the
 * mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReadMessageExtrasJobTest.PageLoadingWebView.class, ReadMessageExtrasJobTest.RecordingPrintManager.class})
public class ReadMessageExtrasJobTest {

    private static final String LOGIN = "user@example.test";
    // One account with five system folders, of which the tests use Inbox (id 0) and Spam (id 950).
    // Its three inbox messages are a mailing-list message whose HTML has a link and a remote
    // image, an order whose meta carries a telephone, and a plain note from the one stored
    // contact; the config turns on unsubscribing and the add-contact footer.
    private static final String SEED = "{\"config\": {\"new_api\": [\"MESSAGES_SEND\"], \"unsubscribe\": true, \"add_contact_footer\": true},"
            + " \"accounts\": [{\"login\": \"" + LOGIN + "\", \"password\": \"secret1\", \"folders\": ["
            + "{\"id\": 0, \"name\": \"Inbox\", \"system\": true}, {\"id\": 500000, \"name\": \"Sent\", \"system\": true},"
            + "{\"id\": 500001, \"name\": \"Drafts\", \"system\": true}, {\"id\": 500002, \"name\": \"Trash\", \"system\": true},"
            + "{\"id\": 950, \"name\": \"Spam\", \"system\": true}],"
            + " \"messages\": ["
            + "{\"folder\": 0, \"from\": \"news@shop.example.test\", \"to\": \"" + LOGIN + "\", \"subject\": \"Offers\", \"text\": \"Offers\","
            + " \"html\": \"<p>See <a href='https://shop.example.test/offer'>the offer</a></p><img src='https://img.example.test/banner.png'>\","
            + " \"date\": 1700000000, \"mailing_list\": true},"
            + "{\"folder\": 0, \"from\": \"orders@shop.example.test\", \"to\": \"" + LOGIN + "\", \"subject\": \"Order shipped\","
            + " \"text\": \"Your order is on its way.\", \"date\": 1700000600, \"meta\": \"{\\\"telephone\\\": \\\"+12025550100\\\"}\"},"
            + "{\"folder\": 0, \"from\": \"friend@example.test\", \"to\": \"" + LOGIN + "\", \"subject\": \"Hello\", \"text\": \"Hi\", \"date\": 1700001200}],"
            + " \"contacts\": [{\"name\": \"Friend\", \"email\": \"friend@example.test\"}]}]}";

    // Built fresh for every test in setUp and stopped in tearDown; its getSubjects reads what the
    // server holds per folder id.
    private MailApiServer mServer;
    private Context mContext;

    /** Lets every page a web view loads finish at once, as a real one would call its client. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The client's success callbacks fire before the load is recorded, so code waiting on
            // a finished page runs within the same call.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** Keeps the names of the print jobs handed to the system. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because the print shadow is created by Robolectric, not by the test; setUp clears
         * it so names from an earlier test cannot satisfy a later wait.
         */
        static final List<String> sJobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            sJobs.add(name);
            // No PrintJob object is given back, so the tests can check only the job's name.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        RecordingPrintManager.sJobs.clear();
        // The server gets the seed as UTF-8 bytes.
        mServer = new MailApiServer(new ByteArrayInputStream(SEED.getBytes("UTF-8")));
        mContext = RuntimeEnvironment.getApplication();
        useApiServer(mContext, mServer);
        // Stores false under the thread preference key for this login before the account exists.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(ThreadPreferenceActivity.getEnabledPrefKey(new MailboxProfile(LOGIN)), false).commit();
        // The account signs in with the DEFAULT authenticator type over HTTP transport, which the
        // unsubscribe and search tests need.
        useAccount(mContext, new MailboxProfile(LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString(),
                "transport_type", MailboxProfile.TransportType.HTTP.toString());
        final ConfigurationManager configuration = JobTestSupport.restartConfiguration(mContext);
        // Unsubscribing is on only in the seeded config, so this wait returns once the app has
        // fetched the server's configuration; without it the footer checks could race the fetch.
        await(() -> configuration.getConfiguration().isUnsubscribeEnabled());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Every wait in these tests polls for at most 30000 ms.
        JobTestSupport.await(30000, condition);
    }

    // Built at most once per test, by the first listed call, and reused by later calls and by the
    // search test, which needs the main screen to start search.
    private SlideStackActivity mMain;

    /** The inbox message with this subject, once the main screen has brought the list. */
    private MailMessage listed(final String subject) throws Exception {
        if (mMain == null) {
            // Setting up the main screen is what starts loading the inbox into the local store
            // that the poll below reads.
            mMain = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        }
        // A one-slot array because the anonymous Callable can capture only final locals; it
        // carries the match out of the poll.
        final MailMessage[] found = new MailMessage[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Matches the subject against the "theme" column and keeps the first row, so the
                // seed's subjects must stay unique.
                List<MailMessage> messages = MailContentProvider.getMailsDao(mContext).queryForEq("theme", subject);
                found[0] = messages.isEmpty() ? null : messages.get(0);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Opens the message as its row in the list does, and waits for its body. */
    private ReadActivity read(String subject) throws Exception {
        // The intent comes from MailViewFragment's own header info, the same path a tap on the row
        // takes.
        Intent intent = new MailViewFragment.MailMessageHeaderInfo(listed(subject)).getViewActivityIntent(mContext);
        final ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MailViewFragment view = reader.get().getMailViewFragment();
                // The body counts as shown only when the fragment holds the message content and
                // the web view has recorded a loadDataWithBaseURL; either alone may come first.
                return view != null && view.getMessageContent() != null
                        && shadowOf(webView(reader.get())).getLastLoadDataWithBaseURL() != null;
            }
        });
        return reader.get();
    }

    private static WebView webView(ReadActivity reader) {
        return findView(reader.getMailViewFragment().getView(), WebView.class);
    }

    /** The footer's button under the body, once it offers this action. */
    private static TextView footerButton(final ReadActivity reader, final int label) throws Exception {
        // The label is resolved once, outside the poll.
        final String text = reader.getString(label);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView button = (TextView) reader.getMailViewFragment().getView().findViewById(R.id.footer_button);
                // The footer holds a single button with the footer_button id whose label names the
                // current action, so only matching visible text tells that this action is on
                // offer.
                return button != null && button.isShown() && text.contentEquals(button.getText());
            }
        });
        return (TextView) reader.getMailViewFragment().getView().findViewById(R.id.footer_button);
    }

    // With images not loaded automatically the body's remote images wait behind the prompt,
    // which loads them on a tap
    @Test
    public void imagesLoadOnRequest() throws Exception {
        // NEVER keeps remote images from loading by themselves, so the Offers body with its remote
        // banner must show the prompt.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("show_images_settings_pref", "NEVER").commit();
        ReadActivity reader = read("Offers");
        View prompt = reader.getMailViewFragment().getView().findViewById(R.id.show_images_layout);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // Network images stay blocked in the web view's settings until the prompt is tapped.
        assertTrue(webView(reader).getSettings().getBlockNetworkImage());

        prompt.performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertFalse(webView(reader).getSettings().getBlockNetworkImage());

        // a body without remote images asks nothing
        ReadActivity plain = read("Hello");
        // Hello has only plain text, so its prompt stays hidden even with images set to NEVER.
        assertEquals(View.GONE, plain.getMailViewFragment().getView().findViewById(R.id.show_images_layout).getVisibility());
    }

    // The header's toggle offers to show the hidden part of the header, then to hide it
    @Test
    public void headerToggleReadsShowThenHide() throws Exception {
        ReadActivity reader = read("Hello");
        // The toggle sits in the fragment's toggle view, not in its main view.
        ToggleButton toggle = (ToggleButton) reader.getMailViewFragment().getToggleView().findViewById(R.id.toggle_btn);
        assertEquals(reader.getString(R.string.mailbox_show), toggle.getText().toString());
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertEquals(reader.getString(R.string.mailbox_hide), toggle.getText().toString());
    }

    // A link tapped in the body opens in the browser; a checked-link wrapper opens its target,
    // a mailto link opens the compose screen
    @Test
    public void linkInTheBodyOpensTheBrowser() throws Exception {
        ReadActivity reader = read("Offers");
        WebView webView = webView(reader);
        // The link must already be in the HTML handed to the web view before a tap on it can be
        // replayed.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("https://shop.example.test/offer"));
        // The test calls the web view client as a tap in the page would, and the reader answers by
        // starting an activity, which the shadow records.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example.test/offer");
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.test/offer", opened.getDataString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://" + reader.getString(R.string.webview_base_host)
                + "/cgi-bin/link?check=1&url=https%3A%2F%2Fother.example.test%2Fpage");
        assertEquals("https://other.example.test/page", shadowOf(reader).getNextStartedActivity().getDataString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:news@shop.example.test");
        // A mailto link yields SENDTO with the address kept as the intent's data.
        Intent compose = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto:news@shop.example.test", compose.getDataString());
    }

    // A sender with a card who is not among the contacts is offered in the footer; the button
    // opens the contacts app's editor filled with the sender
    @Test
    public void addSenderToContactsOpensTheContactEditor() throws Exception {
        ComponentName editor = new ComponentName("com.example.contacts", "com.example.contacts.EditActivity");
        // Registers an activity that answers INSERT_OR_EDIT for the contact item type, so the
        // intent the button sends has somewhere to resolve.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT_OR_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android.cursor.item/contact");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(editor, filter);

        // Order shipped's sender is not among the seeded contacts, and its meta carries a
        // telephone, so the footer offers to add it.
        ReadActivity reader = read("Order shipped");
        TextView button = footerButton(reader, R.string.add_to_contacts);
        // Reading contacts is granted only after the footer is shown and just before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        button.performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, intent.getAction());
        assertEquals("orders@shop.example.test", intent.getStringExtra("email"));
        // The phone comes from the seed's meta telephone of this message.
        assertEquals("+12025550100", intent.getStringExtra("phone"));
        // once the contacts app saved the sender, the footer no longer offers it
        shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(reader.getMailViewFragment().isAddContactAvailable());
    }

    // Print hands the message, laid out in a page of its own, to the system's print service
    @Test
    public void printHandsTheMessageToThePrintService() throws Exception {
        ReadActivity reader = read("Order shipped");
        // Printing is started by giving the fragment the toolbar's print item, as the menu does.
        reader.getMailViewFragment().onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_mailview_action_print));
        // Job names are the app name, a spaced dash and the subject, here "<app_name> - Order
        // shipped".
        final String job = reader.getString(R.string.app_name) + " - Order shipped";
        // The name shows up only once the page has been laid out and handed to the print manager,
        // so the test polls for it.
        await(() -> RecordingPrintManager.sJobs.contains(job));
    }

    // HTTP only: a mailing list's message offers unsubscribing in its footer; the server
    // leaves the list and files its message in spam, as the app does at once
    @Test
    public void unsubscribeLeavesTheListOnTheServer() throws Exception {
        ReadActivity reader = read("Offers");
        // Waits until the footer offers unsubscribing for the mailing-list message, then taps it.
        footerButton(reader, R.string.action_unsubscribe_label).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll runs the jobs started so far, since the server is reached only when
                // the queued jobs run.
                runStartedJobs(RuntimeEnvironment.getApplication());
                // Folder 950 is the seed's Spam, where the server must have filed the message.
                return mServer.getSubjects(LOGIN, 950).contains("Offers");
            }
        });
        // Inbox is folder 0, and the message must have left it.
        assertFalse(mServer.getSubjects(LOGIN, 0).contains("Offers"));
        // a message that is no list's offers no unsubscribing
        assertFalse(read("Hello").getMailViewFragment().isUnsubscribeAvailable());
    }

    // HTTP only: what is typed in the search field is suggested from the server; a chosen
    // suggestion is searched
    @Test
    public void searchFieldSuggestsFromTheServer() throws Exception {
        // Waiting for a listed message makes sure mMain exists and its list fragment is up before
        // search is opened.
        listed("Hello");
        MailsFragment list = find(mMain, MailsFragment.class);
        assertNotNull(list);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_action_search));
        // The search action only records the started intent; the test builds SearchActivity from
        // it by hand.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final AutoCompleteTextView query = findView(search.findViewById(R.id.toolbar), AutoCompleteTextView.class);
        // "frie" is a prefix of the stored contact's address, so the server's suggestions should
        // include it.
        query.setText("frie");
        // -1 marks that no suggestion has matched yet; the poll ends once a position is found.
        final int[] position = {-1};
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = query.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // String.valueOf compares the item's text whatever type the adapter holds.
                    if ("friend@example.test".equals(String.valueOf(adapter.getItem(i)))) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        // The listener gets null for the parent and the view, with the position also passed as the
        // id.
        query.getOnItemClickListener().onItemClick(null, null, position[0], position[0]);
        assertEquals("friend@example.test", query.getText().toString());
        // The search results fragment is found by its "mail_view_fragment" tag.
        final SearchMailsFragment results = (SearchMailsFragment) search.getSupportFragmentManager().findFragmentByTag("mail_view_fragment");
        // Of the three messages only Hello is from the chosen address, so it must be the single
        // result.
        await(() -> subjects(results).equals(Collections.singletonList("Hello")));
    }
}
