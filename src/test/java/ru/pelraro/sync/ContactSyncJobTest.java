/*
 * Robolectric tests of address book sync switched on from the settings screen. The first test
 * registers SystemContacts, an in-memory provider under the system contacts authority, and grants
 * the contacts permissions up front. It seeds one local contact, turns the setting on and runs
 * SyncSystemContactsTaskService, then checks that a raw contact and an email data row were
 * written. The second test starts without the permission, grants it through the activity's
 * permission callback, waits for the requested sync and runs the SyncService adapter by hand
 * against a MailApiServer. It then checks that the launcher's dynamic shortcuts gained the synced
 * contacts. Both tests store the preference as false first, so turning it on changes the stored
 * value.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.refreshAccountNow;
import static ru.pelraro.JobTestSupport.runStartedJob;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.JobTestSupport;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;

import standin.mailapi.MailApiServer;

import unnamed.SyncAdapter;

/**
 * With the contacts permission granted, turning address book sync on in the settings runs the
 * system contacts job, which writes the account's contacts into the system contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncJobTest {

    /**
     * Account name shared by the profile, the merged contact and the raw contact check.
     */
    private static final String LOGIN = "user@example.test";

    /** The system contacts as the Contacts app's provider keeps them: raw contacts and data rows. */
    public static class SystemContacts extends JobTestSupport.QueryProvider {
        /**
         * Raw contact rows in insert order; insert gives each one an _ID equal to its 1-based
         * position.
         */
        final List<ContentValues> mRawContacts = new ArrayList<>();
        /**
         * Data rows of every kind in insert order; they are only kept for the test to inspect and
         * are never returned by query.
         */
        final List<ContentValues> mData = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are ignored, so every stored raw contact matches
            // any raw_contacts query, and any other table yields an empty cursor with the
            // requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("raw_contacts".equals(uri.getPathSegments().get(0))) {
                for (ContentValues raw : mRawContacts) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Columns a stored row lacks come out as null, because ContentValues.get
                        // returns null for a missing key.
                        row[i] = raw.get(projection[i]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            if ("raw_contacts".equals(table)) {
                // The id is size + 1 taken before the add, and the URI uses size after it, so both
                // are equal: the first raw contact gets _ID 1 and a URI ending in /1.
                values.put(ContactsContract.RawContacts._ID, mRawContacts.size() + 1L);
                mRawContacts.add(values);
                return ContentUris.withAppendedId(uri, mRawContacts.size());
            } else if ("data".equals(table)) {
                mData.add(values);
                // Data rows get no _ID column; their URI carries their 1-based position only.
                return ContentUris.withAppendedId(uri, mData.size());
            }
            // Inserts into any other table store nothing and return the given URI unchanged.
            return uri;
        }
    }

    @Test
    public void addressBookSyncWritesTheContactsIntoTheSystemContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the provider info under the contacts authority sends the application's
        // resolver calls for that authority to the provider built from the same info below, which
        // is the instance the asserts read.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        info.name = SystemContacts.class.getName();
        info.packageName = "com.android.providers.contacts";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        SystemContacts systemContacts = Robolectric.buildContentProvider(SystemContacts.class).create(info).get();
        // Granted before the toggle, so turning the setting on leads straight to the sync job
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("addressbook_sync", false).commit();

        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);
        // One contact is merged into the app's local contacts for this account; the system
        // contacts job has to copy it out.
        new MergeContacsLocal(app, LOGIN, Arrays.asList(new Contact("ann@example.test", "Ann", "Lee", "", 5, LOGIN))).mergeContacts();

        // The setting turned on asks for an urgent sync of the system contacts: their job runs.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("addressbook_sync")).setChecked(true);
        // The job the setting scheduled only runs when the test runs it here.
        runStartedJob(app, SyncSystemContactsTaskService.class);

        // One merged contact must give exactly one raw contact, tagged with the account's name.
        assertEquals(1, systemContacts.mRawContacts.size());
        assertEquals(LOGIN, systemContacts.mRawContacts.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
        boolean hasEmail = false;
        // Every data row is scanned because the job may write other kinds too; the match needs
        // both the address and the email MIME type on the same row.
        for (ContentValues data : systemContacts.mData) {
            hasEmail |= "ann@example.test".equals(data.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS))
                    && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(data.getAsString(ContactsContract.Data.MIMETYPE));
        }
        assertTrue(hasEmail);
    }

    /**
     * The launcher shows compose and photo from the start, and the contacts after the sync the
     * address book setting asks for once the contacts permission is granted (the manager hands out
     * its shortcuts as a list that may not be changed).
     */
    @Test
    public void addressBookSyncPutsTheContactsIntoTheLauncherShortcuts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Before any sync only the compose and photo shortcuts exist; comparing as sets ignores
        // their order.
        assertEquals(new HashSet<>(Arrays.asList("write_message_id", "send_photo_id")), new HashSet<>(shortcutIds(shortcuts)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("addressbook_sync", false).commit();
        MailApiServer server = new MailApiServer();
        // The server is stopped in finally so a failing assert does not leave it running.
        try {
            useApiServer(app, server, "avatar");
            MailboxProfile profile = new MailboxProfile(LOGIN, "secret1");
            Account account = addAccount(app, profile, "type", "DEFAULT");
            refreshAccountNow(app, profile);

            // The setting turned on asks for the contacts permission; once the user grants it,
            // an urgent sync of the app's contacts, which the system runs through the app's sync service
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((CheckBoxPreference) settings.findPreference("addressbook_sync")).setChecked(true);
            ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
            assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
            // The shadow records the grant before the callback, so the activity sees the
            // permission as held when it reacts.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as granted.
            int[] granted = new int[asked.requestedPermissions.length];
            settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            // The sync is requested off the test's path, so the test polls until the shadow
            // resolver holds a status with at least one request; the null check covers the polls
            // before any status exists.
            await(() -> ShadowContentResolver.getStatus(account, ContactsProvider.CONTACTS_AUTHORITY) != null
                    && ShadowContentResolver.getStatus(account, ContactsProvider.CONTACTS_AUTHORITY).syncRequests > 0);
            ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, ContactsProvider.CONTACTS_AUTHORITY);
            // With the static field cleared, creating the service fills it in again, so the
            // adapter read back is the one made for this application.
            ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
            Robolectric.setupService(SyncService.class);
            SyncAdapter adapter = ReflectionHelpers.getStaticField(SyncService.class, "syncAdapter");
            SyncResult result = new SyncResult();
            // The shadow resolver only records the request, so the adapter is run by hand with the
            // extras that request carried and no provider client; any error it counts in the
            // SyncResult fails the test.
            adapter.onPerformSync(account, sync.syncExtras, ContactsProvider.CONTACTS_AUTHORITY, null, result);
            assertFalse(result.hasError());
        } finally {
            server.stop();
        }
        // After the sync the list must hold the two fixed shortcuts plus one per synced contact,
        // its id being write_to_contact_id_ followed by the address; containsAll tolerates any
        // extra entries.
        List<String> ids = shortcutIds(shortcuts);
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("write_message_id", "send_photo_id",
                "write_to_contact_id_friend@example.test", "write_to_contact_id_boss@example.test")));
    }

    /**
     * Copies the ids into a new list so callers can compare them as a set or with containsAll.
     */
    private static List<String> shortcutIds(ShortcutManager shortcuts) {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcuts.getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }
}
