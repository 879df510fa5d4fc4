package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.CommandFactory;
import unnamed.ImapTransport;

/**
 * G5: the transport screen lists the account with its transport; choosing IMAP switches the
 * current account to the IMAP transport.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportSwitchJobTest {

    private static final String LOGIN = "user@example.test";

    @Test
    public void choosingImapSwitchesTheAccount() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), "secret", userData);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        CommandFactory.create(new RefreshAccounts(app, Collections.singletonList(profile))).execute();
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.setAccount(profile);

        TransportPreferenceActivity screen = Robolectric.setupActivity(TransportPreferenceActivity.class);
        ListPreference transport = (ListPreference) screen.findPreference(LOGIN);
        assertEquals(MailboxProfile.TransportType.HTTP.name(), transport.getValue());
        assertTrue(screen.onPreferenceChange(transport, MailboxProfile.TransportType.IMAP.name()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount(LOGIN).getTransportType());
        assertTrue(dataManager.getMailboxContext().getTransport() instanceof ImapTransport);
    }
}
