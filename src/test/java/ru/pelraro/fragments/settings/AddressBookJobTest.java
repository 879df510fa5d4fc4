package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.sync.ContactSyncJobTest;

import ru.pelraro.mailbox.cmd.server.MailApiInterfaceProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.SyncService;
import ru.pelraro.ui.AddressBookActivity;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.CommandFactory;
import unnamed.ContactsFragment;
import unnamed.SyncAdapter;

/**
 * E2: the address book screen asks for a sync of the app's contacts; the sync brings the contacts
 * the mail API stand-in holds, the screen lists them, and a picked one goes back as the result.
 */
@RunWith(RobolectricTestRunner.class)
// the sync also updates the launcher shortcuts
@Config(shadows = ContactSyncJobTest.DeviceShortcutManager.class)
public class AddressBookJobTest {

    private static final String LOGIN = "user@example.test";

    private MailApiServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        int port = mServer.start(0);
        mApp = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("ru.pelraro.preference_scheme_" + MailApiInterfaceProvider.HOST_NAME, "http")
                .putString("ru.pelraro.preference_host_" + MailApiInterfaceProvider.HOST_NAME, "127.0.0.1:" + port)
                .putString("ru.pelraro.preference_scheme_avatar", "http")
                .putString("ru.pelraro.preference_host_avatar", "127.0.0.1:" + port)
                .commit();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(mApp).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), "secret1", userData);
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
        CommandFactory.create(new RefreshAccounts(mApp, Collections.singletonList(profile))).execute();
        CommonDataManager.from(mApp).setAccount(profile);
        // Both caches outlive a test: the screen's last list and the sync service's adapter.
        ReflectionHelpers.setStaticField(ContactsFragment.class, "contacts", null);
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The rows of the list, bound as the screen binds them. */
    private static List<RecyclerView.ViewHolder> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    private static RecyclerView.ViewHolder rowShowing(RecyclerView list, String text) {
        for (RecyclerView.ViewHolder row : rows(list)) {
            if (shownTexts(row.itemView).contains(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void syncedContactsAreListedAndPicked() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        final AddressBookActivity screen = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        assertTrue(rowShowing(list, "boss@example.test") == null);

        // The system runs the sync the screen asked for through the app's sync service.
        Account account = new Account(LOGIN, "tormail.pelraro.ru");
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, ContactsProvider.CONTACTS_AUTHORITY);
        assertTrue(sync != null && sync.syncRequests > 0);
        Robolectric.setupService(SyncService.class);
        SyncAdapter adapter = ReflectionHelpers.getStaticField(SyncService.class, "syncAdapter");
        adapter.onPerformSync(account, sync.syncExtras, ContactsProvider.CONTACTS_AUTHORITY, null, new SyncResult());

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowShowing(list, "boss@example.test") != null && rowShowing(list, "friend@example.test") != null;
            }
        });
        rowShowing(list, "boss@example.test").itemView.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent picked = shadowOf(screen).getResultIntent();
        assertEquals("boss@example.test", picked.getStringExtra("contact_email"));
        assertEquals("Boss", picked.getStringExtra("contact_display_name"));
    }
}
