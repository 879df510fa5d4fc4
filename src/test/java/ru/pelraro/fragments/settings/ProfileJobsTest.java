/*
 * Robolectric tests that edit an account's name and avatar on AccountAvatarAndNameActivity and
 * check the result by reading the profile back from a local MailApiServer. setUp starts a fresh
 * server and points the app at it with useApiServer. It then adds and refreshes an account whose
 * user data carries first name Test and last name User; tearDown stops the server. serverProfile
 * reads the server's copy by running ProfileDataCommand directly, apart from the screens under
 * test. Clicks are followed by idling the main looper so posted dialog and activity steps run, and
 * results from background work are polled with await.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.CropAvatarActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.AvatarChangeCommand;
import unnamed.BaseMailboxCommand;
import unnamed.ProfileDataCommand;

/**
 * The name and avatar screen of an HTTP account; a name changed there is stored by the mail
 * API stand-in, and the avatar goes through the crop screen to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private static final String LOGIN = "user@example.test";

    /**
     * Created in setUp and stopped in tearDown; submitFirstName can also stop it before OK so that
     * the save request cannot reach it.
     */
    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mApp = RuntimeEnvironment.getApplication();
        useApiServer(mApp, mServer);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        // The names a registration leaves on the account.
        addAccount(mApp, profile, "type", "DEFAULT", "account_key_first_name", "Test", "account_key_last_name", "User");
        refreshAccountNow(mApp, profile);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds a mailbox context for LOGIN, runs ProfileDataCommand synchronously through
     * createRequest(...).execute(), and unwraps the UserProfile from a CommandStatus.OK; any other
     * status fails the assertion with the status's text as its message.
     */
    private ProfileDataCommand.UserProfile serverProfile() {
        BaseMailboxContext mailbox = new BaseMailboxContext(new MailboxProfile(LOGIN));
        ProfileDataCommand command = new ProfileDataCommand(mApp, new ServerCommandEmailParams(mailbox));
        BaseMailboxCommand.createRequest(mApp, mailbox, command).execute();
        Object status = command.getResult();
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        return (ProfileDataCommand.UserProfile) ((CommandStatus<?>) status).getData();
    }

    /** Opens the screen and enters a new first name in its dialog. */
    private AccountAvatarAndNameActivity submitFirstName(String name, boolean serverDown) {
        // setup() creates, starts and resumes the screen so its account list is filled before the
        // row is taken.
        AccountAvatarAndNameActivity screen = Robolectric.buildActivity(AccountAvatarAndNameActivity.class).setup().get();
        ListView accounts = (ListView) screen.findViewById(R.id.accounts_list);
        // The first row is built straight from the adapter because the ListView is not laid out;
        // the only account is at position 0.
        View row = accounts.getAdapter().getView(0, null, accounts);
        row.findViewById(R.id.account_first_name_icon).performClick();
        // The click shows a dialog fragment through a transaction; idling the main looper commits
        // it so findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_change_name_dialog");
        assertNotNull(dialog);
        Dialog shown = dialog.getDialog();
        findView(shown.getWindow().getDecorView(), EditText.class, null).setText(name);
        // The server is stopped after the name is typed but before OK, so the save request is the
        // step that fails, not the opening of the dialog.
        if (serverDown) {
            mServer.stop();
        }
        findView(shown.getWindow().getDecorView(), Button.class, screen.getString(R.string.ok)).performClick();
        return screen;
    }

    @Test
    public void changedFirstNameIsWhatTheServerReturns() throws Exception {
        submitFirstName("Renamed", false);
        // The rename reaches the server in the background, so await repeats serverProfile until it
        // reports the new first name.
        await(() -> "Renamed".equals(serverProfile().getFirstName()));
        // The last name goes unchanged.
        assertEquals("User", serverProfile().getLastName());
    }

    @Test
    public void failedNameChangeRestoresThePreviousName() throws Exception {
        final AccountAvatarAndNameActivity screen = submitFirstName("Renamed", true);
        final Account account = new Account(LOGIN, "tormail.pelraro.ru");
        // Right after OK, and before any reply, the account's user data already holds the new
        // name.
        assertEquals("Renamed", AccountManager.get(mApp).getUserData(account, "account_key_first_name"));
        // The network_error toast marks the failed request; String.valueOf turns a missing toast
        // into the text null, so the comparison stays false instead of throwing.
        await(() -> screen.getString(R.string.network_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the failure, the user data holds the name from setUp, Test, again.
        assertEquals("Test", AccountManager.get(mApp).getUserData(account, "account_key_first_name"));
    }

    @Test
    public void croppedAvatarIsUploaded() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fresh account has an empty avatar on the server; the final await waits for it to
        // become non-empty.
        assertEquals("", serverProfile().getAvatar());
        final AccountAvatarAndNameActivity screen = Robolectric.buildActivity(AccountAvatarAndNameActivity.class).setup().get();
        ListView accounts = (ListView) screen.findViewById(R.id.accounts_list);
        View row = accounts.getAdapter().getView(0, null, accounts);
        row.findViewById(R.id.account_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The source chooser dialog is found by its fragment tag as it stands.
        DialogFragment sources = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_SELECT_AVATAR_COURCE");
        ListView choices = findView(sources.getDialog().getWindow().getDecorView(), ListView.class, null);
        // The gallery entry's position is found by identity against ChoosePhotoActions.GALLERY
        // rather than assumed; gallery stays -1 if the entry is absent.
        int gallery = -1;
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i) == ChoosePhotoActions.GALLERY) {
                gallery = i;
            }
        }
        // performItemClick with a null view fires the list's item-click listener for that
        // position.
        choices.performItemClick(null, gallery, gallery);
        shadowOf(Looper.getMainLooper()).idle();

        // The media browser answers with a picture.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        // Choosing the gallery must have started MediaBrowserActivity.
        assertEquals(MediaBrowserActivity.class.getName(), browser.getComponent().getClassName());
        File picture = new File(mApp.getCacheDir(), "picture.png");
        // A 64 by 64 RGB PNG is written into the cache directory, so the crop screen gets a real
        // image to decode.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The result is handed back the way the media browser gives it: RESULT_OK with the chosen
        // path in a HashSet under EXT_FILE_SET.
        shadowOf(screen).receiveResult(browser, Activity.RESULT_OK,
                new Intent().putExtra("EXT_FILE_SET", new HashSet<>(Collections.singleton(picture.getAbsolutePath()))));
        shadowOf(Looper.getMainLooper()).idle();

        // Once it has the picture, the avatar screen starts the crop screen next.
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropAvatarActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is built from the exact intent the avatar screen sent, so it sees the
        // same extras.
        CropAvatarActivity cropScreen = Robolectric.buildActivity(CropAvatarActivity.class, crop).setup().get();
        // OK must finish the crop screen and leave a result whose extra_file_path names a file
        // that exists.
        findView(cropScreen.getWindow().getDecorView(), Button.class, cropScreen.getString(R.string.ok)).performClick();
        assertTrue(cropScreen.isFinishing());
        final File cropped = new File(shadowOf(cropScreen).getResultIntent().getStringExtra("extra_file_path"));
        assertTrue(cropped.exists());
        // The crop screen's result code and intent are passed back to the avatar screen, which
        // continues with the upload.
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        // Uploaded, and the prepared file removed after.
        await(() -> !serverProfile().getAvatar().isEmpty() && !cropped.exists());
    }

    @Test
    public void refusedAvatarCarriesTheServersReason() throws Exception {
        // A zero-byte file named .jpg holds no image data; the server must answer that the format
        // is unknown.
        File empty = new File(mApp.getCacheDir(), "empty.jpg");
        assertTrue(empty.createNewFile());
        // The command is built directly with a null last argument, without going through the
        // screens.
        AvatarChangeCommand command = new AvatarChangeCommand(mApp, new BaseMailboxContext(new MailboxProfile(LOGIN)),
                empty.getAbsolutePath(), null);
        // execute runs in this thread, so the error code can be read straight after.
        command.execute();
        assertEquals(ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT, command.getErrorCode());
        // Nothing follows a refused upload: the file stays.
        assertTrue(empty.exists());
        // The server's avatar stays empty because nothing was accepted.
        assertEquals("", serverProfile().getAvatar());
    }
}
