/*
 * Robolectric tests for moving an account from the HTTP transport to IMAP. The switch is made once
 * from the transport settings screen and once through the set-transport intent of
 * RemoteCommandService. httpAccount adds and refreshes an account whose user data names the HTTP
 * transport and returns the app's CommonDataManager. After the switch, each test checks the
 * in-memory account first. It then calls awaitKept, which polls the system account's user data and
 * the MailboxProfile row read through the provider's DAO until both name the new transport.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.openSettings;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailapp.service.RemoteCommandService;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.ImapTransport;

/**
 * The transport screen lists the account with its transport; choosing IMAP switches the
 * current account to the IMAP transport and keeps it for the next start, in the account's row and
 * its system account, as the remote command to switch transport does.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportSwitchJobTest {

    private static final String LOGIN = "user@example.test";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private CommonDataManager httpAccount() {
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        // The transport is stored as the enum constant's name, the same form awaitKept compares.
        addAccount(mApp, profile, "type", "DEFAULT", "transport_type", MailboxProfile.TransportType.HTTP.name());
        refreshAccountNow(mApp, profile);
        return CommonDataManager.from(mApp);
    }

    /** Waits until what the next start reads, the account's row and its system account, has the transport. */
    private void awaitKept(final MailboxProfile.TransportType transport) throws Exception {
        final Account account = new Account(LOGIN, "tormail.pelraro.ru");
        // The stores may be written after the in-memory switch, so both are polled for up to 20000
        // ms; the DAO row is looked up by the login, its id.
        await("the transport is not kept", 20000, () ->
                transport.name().equals(AccountManager.get(mApp).getUserData(account, "transport_type"))
                && transport == MailContentProvider.<MailboxProfile, String>getDao(mApp, MailboxProfile.class)
                        .queryForId(LOGIN).getTransportType());
    }

    @Test
    public void choosingImapSwitchesTheAccount() throws Exception {
        CommonDataManager dataManager = httpAccount();
        // clickRow returns the intent the transport row started, so the screen is built exactly as
        // it would be opened.
        Intent open = clickRow(openSettings(), "transport");
        TransportPreferenceActivity screen = Robolectric.buildActivity(TransportPreferenceActivity.class, open).setup().get();
        // Each account's list preference is keyed by its login.
        ListPreference transport = (ListPreference) screen.findPreference(LOGIN);
        assertEquals(MailboxProfile.TransportType.HTTP.name(), transport.getValue());
        // onPreferenceChange is called directly with the IMAP name and must return true, accepting
        // the value.
        assertTrue(screen.onPreferenceChange(transport, MailboxProfile.TransportType.IMAP.name()));
        // Idling the main looper runs work the change posted before the in-memory checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount(LOGIN).getTransportType());
        // Besides the stored type, the live mailbox context must now hold an ImapTransport.
        assertTrue(dataManager.getMailboxContext().getTransport() instanceof ImapTransport);
        awaitKept(MailboxProfile.TransportType.IMAP);
    }

    @Test
    public void theRemoteCommandSwitchesAndKeepsTheTransport() throws Exception {
        CommonDataManager dataManager = httpAccount();
        Intent command = new Intent("ru.pelraro.mailapp.ACTION_SET_TRANSPORT")
                .putExtra("account", LOGIN).putExtra("transport", MailboxProfile.TransportType.IMAP.name());
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(RemoteCommandService.class, command).create().startCommand(0, 1);
        // The service runs the command once the app's data manager is ready.
        await(() -> dataManager.getAccount(LOGIN).getTransportType() == MailboxProfile.TransportType.IMAP);
        awaitKept(MailboxProfile.TransportType.IMAP);
    }
}
