package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.app.Application;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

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
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);
        CommonDataManager dataManager = CommonDataManager.from(app);

        TransportPreferenceActivity screen = Robolectric.setupActivity(TransportPreferenceActivity.class);
        ListPreference transport = (ListPreference) screen.findPreference(LOGIN);
        assertEquals(MailboxProfile.TransportType.HTTP.name(), transport.getValue());
        assertTrue(screen.onPreferenceChange(transport, MailboxProfile.TransportType.IMAP.name()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MailboxProfile.TransportType.IMAP, dataManager.getAccount(LOGIN).getTransportType());
        assertTrue(dataManager.getMailboxContext().getTransport() instanceof ImapTransport);
    }
}
