/*
 * Seeds each account's push-filter folder selection in shared preferences. For every login in
 * accounts it lists that account's folder ids. It removes the ids saved in the unchecked set and
 * the four fixed system folders. The remainder is written as both the checked set and the reserved
 * checked set, under keys that AccountFoldersPushFiltersKeyStore derives per login. The database
 * is only read.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AccountFoldersPushFiltersKeyStore;

public class From112To113 extends MigrationWithContext implements Migration {

    /**
     * Kept as decimal strings, the same form selectFolderIds produces, so List.remove matches them
     * by String.equals.
     */
    public static final String FOLDER_ID_SENT = "500000";
    public static final String FOLDER_ID_DRAFTS = "500001";
    public static final String FOLDER_ID_TRASH = "500002";
    public static final String FOLDER_ID_SPAM = "950";

    protected From112To113(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (String login : selectLogins(db)) {
            List<String> folderIds = selectFolderIds(db, login);
            AccountFoldersPushFiltersKeyStore pushFiltersKeyStore = new AccountFoldersPushFiltersKeyStore(login);
            Set<String> stringSet = sp.getStringSet(pushFiltersKeyStore.getUncheckedDataSetKey(), new HashSet<String>());
            // List.remove drops only the first equal entry and ignores absent ids; e.g. folders
            // [0, 12, 950, 500000] with unchecked {12} end as [0].
            for (String uncheckedId : stringSet) {
                folderIds.remove(uncheckedId);
            }
            folderIds.remove(FOLDER_ID_SPAM);
            folderIds.remove(FOLDER_ID_SENT);
            folderIds.remove(FOLDER_ID_DRAFTS);
            folderIds.remove(FOLDER_ID_TRASH);
            // Both sets get the same ids as separate HashSet copies, each saved by its own editor
            // with apply.
            sp.edit().putStringSet(pushFiltersKeyStore.getCheckedDataSetKey(), new HashSet<>(folderIds)).apply();
            sp.edit().putStringSet(pushFiltersKeyStore.getReservedCheckedDataSetKey(), new HashSet<>(folderIds)).apply();
        }
    }

    private List<String> selectFolderIds(SQLiteDatabase db, String login) {
        List<String> folderIds = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("select _id from folder where account = ?", new String[]{login});
            // The loop stops at once on an empty result, giving an empty list.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                folderIds.add(String.valueOf(c.getLong(0)));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return folderIds;
    }

    private List<String> selectLogins(SQLiteDatabase db) {
        List<String> logins = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("select _id from accounts", new String[0]);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                logins.add(c.getString(0));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return logins;
    }

}
