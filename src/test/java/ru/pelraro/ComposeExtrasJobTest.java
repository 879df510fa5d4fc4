/*
 * Drives the compose screens end to end under Robolectric against GreenMail, and checks what
 * actually arrives by reading mailboxes over IMAP with JavaMail. setUp starts GreenMail with three
 * users and the sender's Sent, Drafts and Trash folders, registers the IMAP account both with
 * AccountManager and with the app's CommonDataManager, and waits until the inbox folder is cached
 * and no requests are running. Each test opens a compose activity (new mail, draft, edit, share or
 * "send to myself"), fills recipients through the CompoundLetterView input, and adds text or
 * attachments through the attach dialog's activity results. sendAndRunService then presses Send
 * and has the JobTestSupport.SendService run the intents that were started. The nested providers
 * answer queries as the system media store and as another app's file provider.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import github.ankushsachdeva.emojicon.EmojiPopupRootView;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.MergeContacsLocal;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.DraftActivity;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import ru.pelraro.ui.writemail.MailToMySelfActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;

import tormail.mail.ru.R;

import unnamed.GalleryBrowserFoldersFragment;
import unnamed.MailsFragment;

/**
 * The compose jobs' further branches, for an IMAP account against GreenMail on the ports that
 * assets/providers.json gives example.test: a recipient picked from the address book's suggestions,
 * the emoji keyboard, files from the gallery (also picked in its folders), the camera (also from the
 * launcher's photo shortcut) and another app; a draft opened from the Drafts folder and sent; a
 * failed message edited from its notification and sent; "send to myself" and shared streams landing
 * as attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeExtrasJobTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    private static final String TO = "alice@example.test";
    /**
     * A third user, reachable only through the address book suggestion test.
     */
    private static final String CAROL = "carol@example.test";

    private GreenMail mGreenMail;
    private Context mContext;
    private CommonDataManager mDataManager;
    /** The send service as the system keeps it: later intents queue behind the running one. */
    private final JobTestSupport.SendService mService = new JobTestSupport.SendService(30000);

    @Before
    public void setUp() throws Exception {
        // GreenMail has to be running before the account refresh below, because that refresh talks
        // to it.
        startGreenMail();
        mContext = RuntimeEnvironment.getApplication();
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        userData.putString("transport_type", MailboxProfile.TransportType.IMAP.toString());
        // The system account stores the default type and the IMAP transport in its user data.
        AccountManager.get(mContext).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), PASSWORD, userData);
        mDataManager = CommonDataManager.from(mContext);
        MailboxProfile profile = new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP);
        // Loads the profile into the data manager asynchronously; the await below blocks until the
        // account exists there.
        mDataManager.submitRequest(new RefreshAccounts(mContext, Collections.singletonList(profile)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mDataManager.getAccount(LOGIN) != null;
            }
        });
        // Makes the account current; compose and the main screen work on the current account.
        mDataManager.setAccount(mDataManager.getAccount(LOGIN));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tests start only after the inbox folder is cached and the request arbiter is
                // idle, so later waits do not race the first sync.
                return mDataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, LOGIN) != null
                        && RequestArbitor.from(mContext).hasNoActiveRequests();
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs after the account setup, so it applies to the state the tests see.
        JobTestSupport.resetFileProvider();
    }

    private void startGreenMail() throws Exception {
        mGreenMail = ProviderGreenMail.start();
        for (String login : new String[]{LOGIN, TO, CAROL}) {
            // Each user's login doubles as its user name, and all three share one password.
            mGreenMail.setUser(login, login, PASSWORD);
        }
        Store store = imap(LOGIN);
        // The folders are created before the app syncs, so the app finds the Sent, Drafts and
        // Trash folders that drafts and sending use.
        store.getFolder("Sent").create(Folder.HOLDS_MESSAGES);
        store.getFolder("Drafts").create(Folder.HOLDS_MESSAGES);
        store.getFolder("Trash").create(Folder.HOLDS_MESSAGES);
        store.close();
    }

    @After
    public void tearDown() throws Exception {
        mService.end();
        mGreenMail.stop();
    }

    private Store imap(String login) throws Exception {
        // Every call opens a new connection to port 3143; folder() and received() call it on each
        // poll.
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, login, PASSWORD);
        return store;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 30000 ms limit shared by every wait in this class.
        JobTestSupport.await(30000, condition);
    }

    private Message[] folder(String login, String name) throws Exception {
        Folder folder = imap(login).getFolder(name);
        // Opened read-only, so reading a message does not change its flags.
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }

    /** The one message that reaches this inbox. */
    private Message received(final String login) throws Exception {
        // Waits for exactly one message. A second arrival would make the count 2 and time out, so
        // this also checks that only one message was delivered.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return folder(login, "INBOX").length == 1;
            }
        });
        return folder(login, "INBOX")[0];
    }

    /** The file names of a message's attachments. */
    private static List<String> attachmentNames(Message message) throws Exception {
        // Only top-level parts that carry a file name are counted; a message that is not multipart
        // gives an empty list.
        List<String> names = new ArrayList<>();
        if (message.getContent() instanceof Multipart) {
            Multipart content = (Multipart) message.getContent();
            for (int i = 0; i < content.getCount(); i++) {
                if (content.getBodyPart(i).getFileName() != null) {
                    names.add(content.getBodyPart(i).getFileName());
                }
            }
        }
        return names;
    }

    /**
     * Depth first, returning the first text/plain part found, or null when there is none. For a
     * multipart with an HTML part followed by a text part, the HTML part gives null and the loop
     * moves on to the text part.
     */
    private static String plainText(Part part) throws Exception {
        if (part.isMimeType("text/plain")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = plainText(multipart.getBodyPart(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static File file(String name, String data) throws Exception {
        // Files go into Download under external storage, which is mounted in setUp; mkdirs makes
        // the folder on first use.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        return file;
    }

    /**
     * The cast needs the activity to be a WriteActivity. DraftActivity, EditNewMailActivity and
     * SharingActivity are passed here too, and all must host their fragment under the tag
     * "write_fragment".
     */
    private Fragment open(Class<? extends Activity> activity, Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((WriteActivity) controller.get()).getSupportFragmentManager()
                        .findFragmentByTag("write_fragment") != null;
            }
        });
        return ((WriteActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("write_fragment");
    }

    private Fragment newMail() throws Exception {
        // New mail is started by the action string from resources, limited to this package.
        return open(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName()));
    }

    private static EditText field(Fragment fragment, int id) {
        return (EditText) fragment.getView().findViewById(id);
    }

    private static CompoundLetterView to(Fragment fragment) {
        return (CompoundLetterView) fragment.getView().findViewById(R.id.to);
    }

    private static int attachmentsShown(Fragment fragment) {
        // Counts the entries in the compose screen's attachment list adapter.
        return ((RecyclerView) fragment.getView().findViewById(R.id.attachments_list)).getAdapter().getItemCount();
    }

    private void sendAndRunService(Fragment fragment) throws Exception {
        // After Send, runStarted has the send service run the intents started so far; only then
        // does the mail reach GreenMail.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.toolbar_action_send);
        mService.runStarted();
    }

    @Test
    public void recipientPickedFromTheAddressBookSuggestionsGetsTheMail() throws Exception {
        // the address book as the contacts sync leaves it
        new MergeContacsLocal(mContext, LOGIN, Collections.singletonList(
                new Contact(CAROL, "Carol", "Stone", null, 1, LOGIN))).mergeContacts();
        Fragment fragment = newMail();
        final AutoCompleteTextView input = to(fragment).getAutoCompleteInput();
        // The prefix "caro" has to match exactly one suggestion, Carol, before the test picks
        // position 0.
        input.setText("caro");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return input.getAdapter().getCount() == 1;
            }
        });
        // The listener is called with null views and position 0, as a tap on the first suggestion
        // would do.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(CAROL, to(fragment).getRecipients().get(0).getEmail());
        assertEquals(1, to(fragment).getRecipients().size());
        field(fragment, R.id.subject).setText("Suggested");
        sendAndRunService(fragment);

        // No body is typed; the subject alone identifies the delivered mail.
        assertEquals("Suggested", received(CAROL).getSubject());
    }

    @Test
    public void emojiTappedLandsInTheBodyAndBackspaceRemovesIt() throws Exception {
        Fragment fragment = newMail();
        to(fragment).getAutoCompleteInput().setText(TO);
        EditText body = field(fragment, R.id.mailbox_create_new_body);
        body.setText("Hi");
        // The cursor is placed after "Hi", so emoji are inserted at the end of the text.
        body.setSelection(2);
        fragment.getView().findViewById(R.id.emoji_button).performClick();
        // Runs pending main-thread work so the emoji popup is showing before it is read.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        EmojiPopupRootView keyboard = (EmojiPopupRootView) popup.getContentView();
        // The popup's content view is never laid out by a window here, so it is measured at
        // 480×800 and laid out by hand, which gives the pager its page children.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        keyboard.layout(0, 0, 480, 800);
        ViewPager pages = (ViewPager) keyboard.findViewById(unnamed.EmojiconResources.id.emoji_pager);
        // the first page, recent emoji, is empty until one is used
        GridView grid = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (((GridView) pages.getChildAt(i)).getAdapter().getCount() > 0) {
                grid = (GridView) pages.getChildAt(i);
            }
        }
        String emoji = grid.getAdapter().getItem(0).toString();
        // getView builds the cell for item 0. Two clicks insert the same emoji twice, giving "Hi"
        // followed by two emoji.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.performClick();
        cell.performClick();
        assertEquals("Hi" + emoji + emoji, body.getText().toString());

        ViewGroup tabs = (ViewGroup) keyboard.findViewById(unnamed.EmojiconResources.id.emoji_tab_bar);
        // The backspace key is the tab bar's last child. One down and up pair, 10 ms apart, has to
        // remove one whole emoji, even when it spans several chars.
        View backspace = tabs.getChildAt(tabs.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Hi" + emoji, body.getText().toString());

        sendAndRunService(fragment);
        // The received body is trimmed, so whitespace around the text does not affect the
        // comparison.
        assertEquals("Hi" + emoji, plainText(received(TO)).trim());
    }

    /** Picks one of the attach dialog's sources; gives the request the compose screen started. */
    private static Intent pickAttachSource(Fragment fragment, int source) {
        fragment.getView().findViewById(R.id.add_attach_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        ShadowLooper.idleMainLooper();
        // Takes the intent the compose screen started for a result, which the test can later
        // answer with receiveResult.
        return shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
    }

    @Test
    public void filesFromTheGalleryAndFromAnotherAppAreAttachedAndSent() throws Exception {
        // The gallery path needs the storage write permission; without it the request is not
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = file("photo.jpg", "jpeg data");
        File notes = file("notes.txt", "notes data");
        Fragment fragment = newMail();
        to(fragment).getAutoCompleteInput().setText(TO);

        // the gallery answers with the chosen files' paths
        Intent gallery = pickAttachSource(fragment, 0);
        assertEquals(MediaBrowserActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery answers with a set of absolute file paths under EXT_FILE_SET.
        shadowOf(fragment.getActivity()).receiveResult(gallery, Activity.RESULT_OK, new Intent()
                .putExtra("EXT_FILE_SET", new HashSet<>(Collections.singleton(photo.getAbsolutePath()))));
        // another app answers with a URI
        Intent pick = pickAttachSource(fragment, 3);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Another app answers with a file Uri in the data field; together with the gallery's
        // answer that gives two attachments.
        shadowOf(fragment.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(2, attachmentsShown(fragment));
        sendAndRunService(fragment);

        List<String> names = attachmentNames(received(TO));
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("notes.txt", "photo.jpg"), names);
    }

    /** The system's media store as the gallery reads it: one photo, in the bucket 42 ("Camera"). */
    public static class MediaStoreProvider extends JobTestSupport.QueryProvider {
        /**
         * Static, because the provider is created by Robolectric; the test sets it before the
         * gallery queries.
         */
        static File sPhoto;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A null selection, or an IN list that contains 42 as a whole item, yields the row.
            // For example "bucket_id IN (3,42)" matches, while "bucket_id IN (142)" does not,
            // because the optional group must end in a comma.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    && (selection == null || selection.matches("bucket_id IN \\((.*,)?42(,.*)?\\)"))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Any column not named here, such as a date column, gets the photo's
                    // modification time in seconds.
                    row[i] = column.equals(MediaStore.Images.Media.BUCKET_ID) ? 42L
                            : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
                            : column.equals(MediaStore.Images.Media.DATA) ? sPhoto.getAbsolutePath()
                            : column.equals(MediaStore.Images.Media.ORIENTATION) ? 0
                            : column.equals(MediaStore.Images.Media.WIDTH) || column.equals(MediaStore.Images.Media.HEIGHT) ? 4
                            : column.equals(MediaStore.Images.Media._ID) ? 7L : sPhoto.lastModified() / 1000;
                }
                // Every query gets at most one row; other Uris get an empty cursor with the
                // requested columns.
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** The list of the gallery's shown screen of this type, laid out, once it shows a row. */
    private static RecyclerView shownList(final MediaBrowserActivity gallery, final Class<? extends Fragment> screen) throws Exception {
        // A one-slot array lets the polling lambda hand the list back.
        final RecyclerView[] list = new RecyclerView[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = JobTestSupport.find(gallery, screen);
                list[0] = shown == null || shown.getView() == null ? null : (RecyclerView) shown.getView().findViewById(R.id.recycler_view);
                if (list[0] != null) {
                    // The list is measured unconstrained and laid out at 480×800 on every poll,
                    // because no window lays it out and it makes no children otherwise.
                    list[0].measure(0, 0);
                    list[0].layout(0, 0, 480, 800);
                }
                return list[0] != null && list[0].getChildCount() > 0;
            }
        });
        return list[0];
    }

    // The gallery's Up shows its folders; the photo picked in the Camera folder is attached
    @Test
    public void photoPickedInTheGalleryFolderIsAttached() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.sPhoto = file("photo.jpg", "jpeg data");
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaStoreProvider.class));
        Fragment fragment = newMail();
        Intent pick = pickAttachSource(fragment, 0);
        MediaBrowserActivity gallery = Robolectric.buildActivity(MediaBrowserActivity.class, pick).setup().get();
        shownList(gallery, GalleryMediaFragment.class);
        // Up, through the home menu item, switches the gallery from its media screen to its folder
        // screen.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        RecyclerView folders = shownList(gallery, GalleryBrowserFoldersFragment.class);
        // The Camera folder is expected last; the next assertion fails when it is not.
        View camera = folders.getChildAt(folders.getChildCount() - 1);
        assertEquals("Camera", ((android.widget.TextView) camera.findViewById(R.id.folder_name)).getText().toString());
        camera.performClick();
        ShadowLooper.idleMainLooper();
        shownList(gallery, GalleryMediaFragment.class).getChildAt(0).performClick();
        // Confirming finishes the gallery with a result, which the test forwards to compose by
        // hand because no real activity stack exists.
        shadowOf(gallery).clickMenuItem(R.id.action_confirm);
        assertTrue(gallery.isFinishing());
        shadowOf(fragment.getActivity()).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(1, attachmentsShown(fragment));
    }

    // Camera: the camera writes the photo into the file compose gave it, which goes out attached
    @Test
    public void photoFromTheCameraIsAttachedAndSent() throws Exception {
        Fragment fragment = newMail();
        to(fragment).getAutoCompleteInput().setText(TO);
        Intent camera = pickAttachSource(fragment, 2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Compose gives the camera a content Uri; the test writes the photo bytes through it, just
        // as a camera would.
        assertEquals("content", output.getScheme());
        try (OutputStream out = mContext.getContentResolver().openOutputStream(output)) {
            out.write("jpeg data".getBytes("UTF-8"));
        }
        // a camera that was given the output answers without data
        shadowOf(fragment.getActivity()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, attachmentsShown(fragment));
        sendAndRunService(fragment);

        List<String> names = attachmentNames(received(TO));
        assertEquals(1, names.size());
        // The attachment name is generated, so only its prefix is checked; the name is printed
        // when the check fails.
        assertTrue(names.get(0), names.get(0).startsWith("photo_"));
    }

    // Camera, when the system recreates compose while the camera is open: the photo is still attached
    @Test
    public void photoFromTheCameraIsAttachedAfterComposeIsRecreated() throws Exception {
        final ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class,
                new Intent(mContext.getString(R.string.action_new_mail)).setPackage(mContext.getPackageName())).setup();
        // The same attach steps as pickAttachSource, done on the controller so the activity can be
        // recreated afterwards.
        Fragment fragment = open(controller);
        fragment.getView().findViewById(R.id.add_attach_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        try (OutputStream out = mContext.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("jpeg data".getBytes("UTF-8"));
        }
        // After recreate a new activity and fragment exist. The result is delivered to them with
        // the original request code, and the fragment is looked up again by its tag.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, attachmentsShown(open(controller)));
    }

    private Fragment open(final ActivityController<WriteActivity> controller) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the fragment of whatever activity instance the controller holds at the
                // moment.
                return controller.get().getSupportFragmentManager().findFragmentByTag("write_fragment") != null;
            }
        });
        return controller.get().getSupportFragmentManager().findFragmentByTag("write_fragment");
    }

    // From the launcher's "photo and send" shortcut: compose opens the camera, whose photo is attached
    @Test
    public void photoAndSendShortcutOpensTheCamera() throws Exception {
        Intent shortcut = null;
        // Finds the app's dynamic shortcut by id among those registered with the ShortcutManager.
        for (ShortcutInfo info : mContext.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("send_photo_id".equals(info.getId())) {
                shortcut = info.getIntent();
            }
        }
        assertEquals(WriteActivity.class.getName(),
                mContext.getPackageManager().queryIntentActivities(shortcut, 0).get(0).activityInfo.name);
        Fragment fragment = open(WriteActivity.class, shortcut);
        // Compose opened from the shortcut starts the camera by itself, with no tap on attach.
        Intent camera = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = mContext.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("jpeg data".getBytes("UTF-8"));
        }
        shadowOf(fragment.getActivity()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, attachmentsShown(fragment));
    }

    private MailsFragment mainScreenList() throws Exception {
        final SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity) != null;
            }
        });
        return list(activity);
    }

    private static MailsFragment list(SlideStackActivity activity) {
        // Returns the first MailsFragment among the activity's fragments, or null before the list
        // is added.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MailsFragment) {
                return (MailsFragment) fragment;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static BaseMailMessagesAdapter.ItemViewHolder<?, ? extends MailItem<?>> row(MailsFragment fragment, String subject) {
        RecyclerView list = fragment.getRecyclerView();
        // Only rows currently laid out as children are searched. A null subject becomes the string
        // "null" through String.valueOf, so it never matches a real subject.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder
                    && subject.equals(String.valueOf(((BaseMailMessagesAdapter.ItemViewHolder<?, MailItem<?>>) holder).getItem().getSubject()))) {
                return (BaseMailMessagesAdapter.ItemViewHolder<?, ? extends MailItem<?>>) holder;
            }
        }
        return null;
    }

    @Test
    public void draftOpenedFromTheDraftsFolderIsSentAndLeavesDrafts() throws Exception {
        MimeMessage draft = new MimeMessage(Session.getInstance(new java.util.Properties()));
        draft.setFrom(new InternetAddress(LOGIN));
        draft.setRecipients(Message.RecipientType.TO, InternetAddress.parse(TO));
        draft.setSubject("Half written");
        draft.setText("Draft words");
        // The DRAFT flag is set and the message is appended straight into Drafts, the way a saved
        // draft is stored.
        draft.setFlag(Flags.Flag.DRAFT, true);
        Store store = imap(LOGIN);
        store.getFolder("Drafts").appendMessages(new Message[]{draft});
        store.close();

        final MailsFragment list = mainScreenList();
        final SlideStackActivity main = (SlideStackActivity) list.getActivity();
        // The main screen switches to the cached Drafts folder; that folder exists because
        // startGreenMail created it before setUp synced.
        main.onFolderSelected(mDataManager.getCache().getFoldersCache().get(MailBoxFolder.FOLDER_ID_DRAFTS, LOGIN));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, "Half written") != null;
            }
        });
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(list, "Half written");
        row.onClick(row.itemView);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DraftActivity.class.getName(), started.getComponent().getClassName());
        final Fragment fragment = open(DraftActivity.class, started);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The draft's fields load asynchronously; a non-empty subject shows that loading
                // is done.
                return field(fragment, R.id.subject).getText().length() > 0;
            }
        });
        assertEquals(TO, to(fragment).getRecipients().get(0).getEmail());
        assertTrue(field(fragment, R.id.mailbox_create_new_body).getText().toString().startsWith("Draft words"));
        // Text is appended after the loaded body, so the sent body must contain both parts joined.
        field(fragment, R.id.mailbox_create_new_body).getText().append(" and the end");
        sendAndRunService(fragment);

        Message message = received(TO);
        assertEquals("Half written", message.getSubject());
        assertTrue(plainText(message), plainText(message).contains("Draft words and the end"));
        // Sending a draft has to remove it from Drafts; the wait ends once that folder is empty.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return folder(LOGIN, "Drafts").length == 0;
            }
        });
    }

    /**
     * Action of the failed message notification's Edit intent; used as a key in the actions map.
     */
    private static final String EDIT = "tormail.mail.ru.EDIT_NEW_MAIL";
    /**
     * Action of the notification's Retry intent.
     */
    private static final String RETRY = "tormail.mail.ru.RETRY_MAIL";

    /**
     * Sends a new message while the server is down, the send failing after its "sending"
     * notification showed; gives the failed message's notification actions.
     */
    private Map<String, Intent> failedSendActions() throws Exception {
        Fragment fragment = newMail();
        to(fragment).getAutoCompleteInput().setText(TO);
        field(fragment, R.id.subject).setText("First try");
        // GreenMail stops, and a stalling socket on port 3025 stays open for the send to connect
        // to, so the send fails after its "sending" notification.
        mGreenMail.stop();
        ServerSocket stalling = JobTestSupport.stallingServer(3025, 2000);
        sendAndRunService(fragment);
        // the failure is final once the service is done (a waiting notification has these actions too)
        mService.awaitIdle();
        stalling.close();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        Map<String, Intent> actions = new HashMap<>();
        for (Notification notification : notifications.getAllNotifications()) {
            // A notification without actions has a null array, which is treated as empty.
            for (Notification.Action action : notification.actions == null
                    ? new Notification.Action[0] : notification.actions) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                // Actions are keyed by their intent action, so a later notification with the same
                // action replaces an earlier one.
                actions.put(intent.getAction(), intent);
            }
        }
        assertTrue(actions.keySet().toString(), actions.containsKey(EDIT) && actions.containsKey(RETRY));
        // A new GreenMail is started with the users and folders set up again, so the sends that
        // follow can succeed.
        startGreenMail();
        return actions;
    }

    /** Fires the notification's Edit; gives the editor the service opened. */
    private Intent startedEditor(Intent edit) throws Exception {
        // The Edit intent goes to the send service, which opens the editor; the editor is recorded
        // on the application.
        mService.deliver(edit);
        mService.awaitIdle();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditNewMailActivity.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    @Test
    public void failedMessageEditedFromItsNotificationIsSent() throws Exception {
        final Fragment edited = open(EditNewMailActivity.class, startedEditor(failedSendActions().get(EDIT)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field(edited, R.id.subject).getText().length() > 0;
            }
        });
        assertEquals(TO, to(edited).getRecipients().get(0).getEmail());
        field(edited, R.id.subject).setText("Second try");
        sendAndRunService(edited);

        // the only message that arrives: the edited one
        assertEquals("Second try", received(TO).getSubject());
    }

    @Test
    public void editOfAMessageSentMeanwhileOpensTheSentFolder() throws Exception {
        Map<String, Intent> actions = failedSendActions();
        // Retry sends the first message successfully before Edit is fired, so Edit now refers to a
        // message that is already sent.
        mService.deliver(actions.get(RETRY));
        mService.awaitIdle();
        assertEquals("First try", received(TO).getSubject());
        Intent editor = startedEditor(actions.get(EDIT));
        // The editor for an already sent message shows a toast and finishes, then opens the Sent
        // folder through a folder_id extra.
        final Activity screen = Robolectric.buildActivity(EditNewMailActivity.class, editor).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(mContext.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        Intent folder = shadowOf(screen).getNextStartedActivity();
        assertEquals(mContext.getString(R.string.action_open_messages_folder), folder.getAction());
        assertEquals(MailBoxFolder.FOLDER_ID_SENT, folder.getLongExtra("folder_id", -1));
    }

    @Test
    public void sendToMyselfMailsTheSharedFileToTheAccount() throws Exception {
        Uri stream = Uri.fromFile(file("photo.jpg", "jpeg data"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream)
                .setClassName(mContext, MailToMySelfActivity.class.getName());
        // Checks that the manifest resolves the share intent to MailToMySelfActivity.
        assertFalse(mContext.getPackageManager().queryIntentActivities(share, 0).isEmpty());
        Robolectric.buildActivity(MailToMySelfActivity.class, share).setup();
        // This activity sends without showing compose; runStarted runs the send it started.
        mService.runStarted();

        Message message = received(LOGIN);
        // The message goes to the account itself.
        assertEquals(LOGIN, ((InternetAddress) message.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals(Collections.singletonList("photo.jpg"), attachmentNames(message));
    }

    @Test
    public void sharedStreamsLandAsAttachmentsButNotTheAppsOwnFiles() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(file("a.txt", "first")));
        streams.add(Uri.fromFile(file("b.txt", "second")));
        // a file of the app's own data is not readable through a share
        File own = new File(mContext.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "private".getBytes("UTF-8"));
        streams.add(Uri.fromFile(own));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                .setClassName(mContext, SharingActivity.class.getName());
        Fragment fragment = open(SharingActivity.class, share);
        assertEquals(2, attachmentsShown(fragment));
        to(fragment).getAutoCompleteInput().setText(TO);
        sendAndRunService(fragment);

        List<String> names = attachmentNames(received(TO));
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.txt", "b.txt"), names);
    }

    /** Another app's file as its provider gives it: the path in its row is one this app cannot open. */
    public static class OtherAppFilesProvider extends JobTestSupport.QueryProvider {
        static File sFile;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The display name and size come from the file; every other column, such as a path
                // column, gets a path this app cannot open.
                row[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME) ? "report.txt"
                        : projection[i].equals(OpenableColumns.SIZE) ? sFile.length() : "/data/data/other.app/files/report.txt";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is served read-only through the provider, the only way this test offers to
            // read it.
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void sharedStreamWhosePathCannotBeOpenedIsAttachedThroughItsProvider() throws Exception {
        // The real bytes live in the app's cache folder; the Uri never points at them directly.
        OtherAppFilesProvider.sFile = File.createTempFile("report", ".txt", mContext.getCacheDir());
        Files.write(OtherAppFilesProvider.sFile.toPath(), "report data".getBytes("UTF-8"));
        // Registers the provider under the authority that the shared Uri names.
        Robolectric.setupContentProvider(OtherAppFilesProvider.class, "other.app.files");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/report"))
                .setClassName(mContext, SharingActivity.class.getName());
        Fragment fragment = open(SharingActivity.class, share);
        assertEquals(1, attachmentsShown(fragment));
        to(fragment).getAutoCompleteInput().setText(TO);
        sendAndRunService(fragment);

        // The attachment takes its name from the provider's display name, not from the Uri's path.
        assertEquals(Collections.singletonList("report.txt"), attachmentNames(received(TO)));
    }
}
