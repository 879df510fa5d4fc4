/*
 * Runs the reader's attachment features end to end under Robolectric, once for each account kind
 * where the flows match: an HTTP account served by MailApiServer and an IMAP account on GreenMail.
 * httpAccount or imapAccount first puts one message, "files", holding a 4×4 PNG and notes.qqz, on
 * the server and registers the account. openReader then opens that message from the list, and
 * shared helpers drive the gallery, "save all" and "share all" and check the bytes that come out.
 * Other tests stop the server or unmount storage to reach the failure paths, and the last two
 * drive the file browser directly.
 */
package ru.pelraro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.awaitWithClock;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.findText;
import static ru.pelraro.JobTestSupport.imap;
import static ru.pelraro.JobTestSupport.row;
import static ru.pelraro.JobTestSupport.runLooperFor;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.attachmentsgallery.AttachmentPager;
import ru.pelraro.ui.attachmentsgallery.AttachmentPagerFragment;
import ru.pelraro.util.immerse.KitKatFullImmerseEffect;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.AttachImageFragment;
import unnamed.MailsFragment;
import unnamed.UnknownFileFragment;

/**
 * The attachment jobs from the reader: the gallery and saving or sharing, for an HTTP
 * account against the mail API stand-in and an IMAP account against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

    /**
     * HTTP_LOGIN is the account httpAccount registers and the recipient of its message; LOGIN and
     * PASSWORD serve both GreenMail's user and the IMAP account.
     */
    private static final String HTTP_LOGIN = "user@example.test";
    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";
    /**
     * Content of notes.qqz. It is compared byte for byte after download, save and share, which
     * shows the file passed through unchanged.
     */
    private static final byte[] UNKNOWN = "unknown bytes".getBytes();

    /**
     * Each server is set only by the test that needs it, and tearDown stops whichever one was
     * started.
     */
    private MailApiServer mServer;
    private GreenMail mGreenMail;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        JobTestSupport.resetFileProvider();
        // a mounted card with room, and the storage permission the attachment code asks for
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes total, free and available blocks: 50000 of 100000 free on both the
        // cache dir and the storage root, so checks for room pass.
        ShadowStatFs.registerStats(mContext.getExternalCacheDir(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
        // Clears the stats registered in setUp so they do not carry into the next test.
        ShadowStatFs.reset();
    }

    /** The mail API stand-in, its seed's user (without threads) holding the message "files". */
    private void httpAccount() throws Exception {
        // The seed file is read relative to the working directory the tests run in, and its first
        // account is taken as the user.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/mailapi/seed.json")), "UTF-8"));
        JSONObject user = seed.getJSONArray("accounts").getJSONObject(0);
        user.put("threads", false);
        // The message goes to folder 0 with its date in seconds. Its attachments list photo.png
        // first, which assertSharedBothFiles relies on when it reads uris.get(0) as the PNG.
        user.getJSONArray("messages").put(new JSONObject()
                .put("folder", 0).put("from", "alice@example.test").put("to", HTTP_LOGIN).put("subject", "files")
                .put("text", "see the files").put("date", System.currentTimeMillis() / 1000)
                .put("attachments", new JSONArray()
                        .put(new JSONObject().put("name", "photo.png").put("base64", Base64.getEncoder().encodeToString(png())))
                        .put(new JSONObject().put("name", "notes.qqz").put("base64", Base64.getEncoder().encodeToString(UNKNOWN)))));
        // The server is built from the edited seed, so the message already exists when useAccount
        // registers the account.
        mServer = new MailApiServer(new ByteArrayInputStream(seed.toString().getBytes("UTF-8")));
        useApiServer(mContext, mServer);
        // This profile's password is "secret1"; PASSWORD is used only for the IMAP account.
        useAccount(mContext, new MailboxProfile(HTTP_LOGIN, "secret1"), "type", Authenticator.Type.DEFAULT.toString());
    }

    /** GreenMail on the ports providers.json gives example.test, its user holding the message "files". */
    private void imapAccount() throws Exception {
        mGreenMail = startGreenMail(LOGIN, PASSWORD);
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("alice@example.test"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
        message.setSubject("files");
        message.setSentDate(new java.util.Date());
        // Same layout as the HTTP message, a text part, then the PNG, then the unknown file, so
        // both account kinds show the tiles in the same order.
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see the files");
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment("photo.png", "image/png", png()));
        multipart.addBodyPart(attachment("notes.qqz", "application/octet-stream", UNKNOWN));
        message.setContent(multipart);
        // The message is appended over IMAP and the store closed, so it is already in INBOX when
        // useImapAccount registers the account.
        Store store = imap(LOGIN, PASSWORD);
        store.getFolder("INBOX").appendMessages(new Message[]{message});
        store.close();
        useImapAccount(mContext, LOGIN, PASSWORD);
    }

    private static MimeBodyPart attachment(String name, String type, byte[] data) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        part.setFileName(name);
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        return part;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4×4 black RGB image encoded as PNG. The tests compare files against a fresh call's
        // length and bytes rather than a stored copy.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static RecyclerView tiles(MailViewFragment reader) {
        return (RecyclerView) reader.getView().findViewById(R.id.attachments_gallery);
    }

    /** Opens the message "files" from the list, as a tap on its row does, and waits for its two attachment tiles. */
    private MailViewFragment openReader() throws Exception {
        // The list activity is set up from scratch, and the row for "files" appears only once the
        // account's messages have loaded, hence the wait.
        final MailsFragment list = find(Robolectric.buildActivity(SlideStackActivity.class).setup().get(), MailsFragment.class);
        await(() -> row(list, "files") != null);
        BaseMailMessagesAdapter.ItemViewHolder<?, ?> row = row(list, "files");
        // Tapping the row starts ReadActivity through an intent the shadow records instead of
        // launching, so the test builds that activity itself from the intent.
        row.onClick(row.itemView);
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        final ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // The reader is ready only when its fragment exists, the message content has loaded and
        // the tile adapter holds one item per attachment.
        await(() -> find(reader, MailViewFragment.class) != null && find(reader, MailViewFragment.class).getMessageContent() != null
                && tiles(find(reader, MailViewFragment.class)).getAdapter() != null
                && tiles(find(reader, MailViewFragment.class)).getAdapter().getItemCount() == 2);
        return find(reader, MailViewFragment.class);
    }

    /** The image tile opens the gallery on the image, shown once downloaded; a swipe shows the unknown file, downloaded, whose "open" hands it to a viewer. */
    private void galleryShowsTheImageAndOpensTheUnknownFile(MailViewFragment reader) throws Exception {
        // Child 0 is the photo.png tile, since the tiles keep the message's order.
        tiles(reader).getChildAt(0).performClick();
        Intent intent = shadowOf(reader.getActivity()).getNextStartedActivity();
        assertEquals(AttachmentGalleryActivity.class.getName(), intent.getComponent().getClassName());

        final AttachmentGalleryActivity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup().get();
        await(() -> find(gallery, AttachImageFragment.class) != null && find(gallery, AttachImageFragment.class).hasDownloadedFile());
        File image = find(gallery, AttachImageFragment.class).getDownloadedFile();
        // Only the length is compared here; the share check below compares the bytes.
        assertEquals(png().length, image.length());
        // a tap on the image shows it full screen, the toolbar gone; a second tap brings the toolbar back
        View toolbar = gallery.findViewById(R.id.toolbar);
        View shown = find(gallery, AttachImageFragment.class).getView().findViewById(R.id.image);
        shown.performClick();
        // runLooperFor lets the toolbar's animation run before its visibility is read.
        runLooperFor(500);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(KitKatFullImmerseEffect.HIDE, gallery.getWindow().getDecorView().getSystemUiVisibility());
        shown.performClick();
        runLooperFor(500);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // the system bars brought back at the screen's edge while the toolbar slides away bring
        // it back too, and a tap hides it again
        shown.performClick();
        gallery.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        runLooperFor(500);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shown.performClick();
        runLooperFor(500);
        assertEquals(View.GONE, toolbar.getVisibility());

        ((AttachmentPager) gallery.findViewById(R.id.attachments_viewpager)).setCurrentItem(1);
        await(() -> find(gallery, UnknownFileFragment.class) != null && find(gallery, UnknownFileFragment.class).getView() != null);
        final UnknownFileFragment unknown = find(gallery, UnknownFileFragment.class);
        assertEquals("notes.qqz", unknown.getAttachInformation().getFullName());
        await(unknown::hasDownloadedFile);
        assertArrayEquals(UNKNOWN, Files.readAllBytes(unknown.getDownloadedFile().toPath()));
        View open = unknown.getView().findViewById(R.id.attach_open_button);
        assertTrue(open.isShown());
        open.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is checked once.
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // the viewer gets the bare type and a content Uri it may read
        assertEquals("application/octet-stream", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertArrayEquals(UNKNOWN, read(view.getData()));

        // From the gallery: the page's menu offers "save all" once both files are there
        Menu menu = new PopupMenu(gallery, unknown.getView()).getMenu();
        unknown.onCreateOptionsMenu(menu, gallery.getMenuInflater());
        AttachmentPagerFragment pager = find(gallery, AttachmentPagerFragment.class);
        pager.onPrepareOptionsMenu(menu);
        MenuItem saveAll = menu.findItem(R.id.toolbar_action_save_all_attachments);
        assertTrue(saveAll.isEnabled());
        // Saved files land in Download under the storage root, named as in the message, and the
        // wait on both lengths covers writes that finish later.
        pager.onOptionsItemSelected(saveAll);
        final File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        await(() -> new File(folder, "notes.qqz").length() == UNKNOWN.length && new File(folder, "photo.png").length() == png().length);

        // and "share all", which hands both files to the app the user picks
        pager.onOptionsItemSelected(menu.findItem(R.id.toolbar_action_share_all_attachments));
        assertSharedBothFiles(gallery);
    }

    /** The chooser the activity started last offers both files of the message, readable through their Uris. */
    private void assertSharedBothFiles(final Activity activity) throws Exception {
        // A one-element array lets the lambda, which may only use effectively final locals, pass
        // out the intent it found.
        final Intent[] chooser = new Intent[1];
        // Any activities started earlier must already be off the queue; otherwise one of them is
        // taken here instead of the chooser.
        await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // There must be exactly two Uris in message order, the PNG first and then notes.qqz. Each
        // is read through the ContentResolver, which shows the shared file can be opened and not
        // just named.
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertArrayEquals(png(), read(uris.get(0)));
        assertArrayEquals(UNKNOWN, read(uris.get(1)));
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns 0 or -1, gathering the whole stream; try-with-resources
            // closes it even when a read throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The reader's "save all" puts every file of the message into the device's download folder. */
    private void saveAllPutsTheFilesIntoTheDownloadFolder(MailViewFragment reader) throws Exception {
        final File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // A RoboMenuItem carrying only the action id is enough to reach the reader's handler
        // without a real toolbar menu.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_mailview_action_save_all_attachments));
        await(() -> new File(folder, "notes.qqz").length() == UNKNOWN.length && new File(folder, "photo.png").length() == png().length);
        assertArrayEquals(UNKNOWN, Files.readAllBytes(new File(folder, "notes.qqz").toPath()));

        // and "share all"
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_mailview_action_share_all_attachments));
        assertSharedBothFiles(reader.getActivity());
    }

    /**
     * Each of these four tests runs one shared flow against one account kind, so HTTP and IMAP
     * must behave alike.
     */
    @Test
    public void httpGalleryShowsTheImageAndOpensTheUnknownFile() throws Exception {
        httpAccount();
        galleryShowsTheImageAndOpensTheUnknownFile(openReader());
    }

    @Test
    public void httpSaveAllPutsTheFilesIntoTheDownloadFolder() throws Exception {
        httpAccount();
        saveAllPutsTheFilesIntoTheDownloadFolder(openReader());
    }

    @Test
    public void imapGalleryShowsTheImageAndOpensTheUnknownFile() throws Exception {
        imapAccount();
        galleryShowsTheImageAndOpensTheUnknownFile(openReader());
    }

    @Test
    public void imapSaveAllPutsTheFilesIntoTheDownloadFolder() throws Exception {
        imapAccount();
        saveAllPutsTheFilesIntoTheDownloadFolder(openReader());
    }

    /** The gallery opened from the reader's tile of the unknown file. */
    private AttachmentGalleryActivity openGalleryOnTheUnknownFile() throws Exception {
        httpAccount();
        final MailViewFragment reader = openReader();
        // Position 1 may be off screen, so the list is scrolled and the test waits until its
        // holder is bound before clicking.
        tiles(reader).scrollToPosition(1);
        await(() -> tiles(reader).findViewHolderForAdapterPosition(1) != null);
        tiles(reader).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tile's intent is taken from the reader's shadow and the gallery activity is built
        // from it, as openReader does for the reader.
        return Robolectric.buildActivity(AttachmentGalleryActivity.class, shadowOf(reader.getActivity()).getNextStartedActivity()).setup().get();
    }

    // The gallery opened on the unknown file downloads it and shows its "open", which hands it to a viewer
    @Test
    public void galleryOpenedOnTheUnknownFileDownloadsItAndOpensIt() throws Exception {
        final AttachmentGalleryActivity gallery = openGalleryOnTheUnknownFile();
        // the page grows out of the tile, so the looper's clock has to move for its animation
        awaitWithClock(JobTestSupport.WAIT, () -> find(gallery, UnknownFileFragment.class) != null
                && find(gallery, UnknownFileFragment.class).hasDownloadedFile()
                && find(gallery, UnknownFileFragment.class).getView().findViewById(R.id.attach_open_button).isShown());
        find(gallery, UnknownFileFragment.class).getView().findViewById(R.id.attach_open_button).performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(UNKNOWN, read(view.getData()));
    }

    // The gallery opened on the unknown file has "save all" and "share all" in its menu
    @Test
    public void galleryOpenedOnTheUnknownFileSavesAndSharesAll() throws Exception {
        final AttachmentGalleryActivity gallery = openGalleryOnTheUnknownFile();
        // The toolbar's own menu is used, and its items exist only once the gallery has set them
        // up; the wait covers both their creation and "save all" being enabled.
        final Menu menu = ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu();
        awaitWithClock(JobTestSupport.WAIT, () -> menu.findItem(R.id.toolbar_action_save_all_attachments) != null
                && menu.findItem(R.id.toolbar_action_save_all_attachments).isEnabled());
        // performIdentifierAction runs the item's action as a tap on it would.
        menu.performIdentifierAction(R.id.toolbar_action_save_all_attachments, 0);
        final File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        await(() -> new File(folder, "notes.qqz").length() == UNKNOWN.length && new File(folder, "photo.png").length() == png().length);
        menu.performIdentifierAction(R.id.toolbar_action_share_all_attachments, 0);
        assertSharedBothFiles(gallery);
    }

    // asking whether the image page is available leaves its tap showing the image full screen
    @Test
    public void imagePageAskedForAvailabilityStillTogglesFullScreen() throws Exception {
        httpAccount();
        MailViewFragment reader = openReader();
        tiles(reader).getChildAt(0).performClick();
        final AttachmentGalleryActivity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                shadowOf(reader.getActivity()).getNextStartedActivity()).setup().get();
        await(() -> find(gallery, AttachImageFragment.class) != null && find(gallery, AttachImageFragment.class).hasDownloadedFile());
        AttachImageFragment page = find(gallery, AttachImageFragment.class);
        assertTrue(page.isAvailable());
        page.getView().findViewById(R.id.image).performClick();
        runLooperFor(500);
        assertEquals(View.GONE, gallery.findViewById(R.id.toolbar).getVisibility());
    }

    // a page whose download fails shows the retry button, which loads it once the server answers
    @Test
    public void galleryPageRetriesAFailedDownload() throws Exception {
        httpAccount();
        MailViewFragment reader = openReader();
        // The port is kept so the server comes back on the one the app was given. The reader
        // already has its tiles, so only the download fails.
        int port = mServer.getPort();
        mServer.stop();
        tiles(reader).getChildAt(0).performClick();
        final AttachmentGalleryActivity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                shadowOf(reader.getActivity()).getNextStartedActivity()).setup().get();
        await(() -> find(gallery, AttachImageFragment.class) != null
                && find(gallery, AttachImageFragment.class).getView().findViewById(R.id.attach_retry_button).isShown());
        assertFalse(find(gallery, AttachImageFragment.class).hasDownloadedFile());
        mServer.start(port);
        // After the restart, the retry alone must finish the download, without reopening the
        // gallery.
        find(gallery, AttachImageFragment.class).getView().findViewById(R.id.attach_retry_button).performClick();
        await(() -> find(gallery, AttachImageFragment.class).hasDownloadedFile());
    }

    // "save all" that can't load every file says so and saves nothing
    @Test
    public void saveAllReportsAFailedDownload() throws Exception {
        httpAccount();
        MailViewFragment reader = openReader();
        // The server goes down after the reader has loaded the message, so only the downloads for
        // saving fail.
        mServer.stop();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_mailview_action_save_all_attachments));
        await(() -> mContext.getString(R.string.error_loading_all_files).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/photo.png").exists());
    }

    // without a mounted card a tile does not open the gallery but says the card is not ready
    @Test
    public void tileWithoutACardSaysTheCardIsNotReady() throws Exception {
        httpAccount();
        MailViewFragment reader = openReader();
        // Storage is unmounted after the reader is open, so the check happens when the tile is
        // tapped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tiles(reader).getChildAt(0).performClick();
        // Runs the work the click posted, so the dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(reader.getActivity()).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Cloud: "save to cloud" hands the message's files to the service, which reports them all saved
    @Test
    public void saveToCloudReachesTheService() throws Exception {
        httpAccount();
        final MailViewFragment reader = openReader();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_mailview_action_save_to_cloud));
        // The expected text is the plural form for two files with the cloud folder's name filled
        // in, and the test waits until some view shows exactly that.
        final String saved = mContext.getResources().getQuantityString(R.plurals.save_to_cloud_completed_full, 2,
                mContext.getString(R.string.cloud_folder_to_save));
        await(() -> findText(reader.getActivity().getWindow().getDecorView(), saved) != null);
    }

    // the file browser's folder spinner knows every level of the folder the browser opens
    @Test
    public void fileBrowserSpinnerCountsTheLevelsOfTheOpenedFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left by an earlier run.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", false)).setup().get();
        // onItemChosen moves the browser into the folder, and idling the looper lets the spinner
        // refresh before it is counted.
        browser.onItemChosen(dir.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        // For Documents directly under the storage root, the spinner holds two entries.
        assertEquals(2, ((Spinner) browser.findViewById(R.id.folder_spinner)).getCount());
    }

    // the file browser restored on a folder whose storage is gone opens at the top
    @Test
    public void fileBrowserRestoredOnAFolderOfAGoneStorageOpensTheTop() {
        Bundle saved = new Bundle();
        // The folder lies on a storage path that does not exist, and setup(saved) passes the
        // Bundle as saved state, so the activity restores into that folder.
        saved.putString("saved_actual_folder", "/mnt/gone/DCIM");
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", false)).setup(saved).get();
        assertEquals(0, browser.indexOfFolder("/"));
    }
}
