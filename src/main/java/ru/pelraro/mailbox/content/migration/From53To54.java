/*
 * Converts push-filter preferences stored as JSON array strings into string sets under the same
 * key. For every account it converts the unchecked and reserved unchecked keys from
 * AccountFoldersPushFiltersKeyStore, then four fixed social and coupon keys. Each key is read,
 * parsed and written back on its own, so one key's contents never affect another.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AccountFoldersPushFiltersKeyStore;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From53To54")
public class From53To54 extends MigrationWithContext implements Migration {

    public From53To54(final Context context) {
        super(context);
    }

    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {
        Context context = getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<MailboxProfile> profiles = ((MailApplication) context.getApplicationContext()).getDataManager().getAccountsFromDB();
        // An empty profile list skips straight to the fixed keys.
        for (MailboxProfile profile : profiles) {
            AccountFoldersPushFiltersKeyStore accountFoldersPushFiltersKeyStore = new AccountFoldersPushFiltersKeyStore(profile.getLogin());
            String key = accountFoldersPushFiltersKeyStore.getUncheckedDataSetKey();
            stringPrefsToSet(pref, key);
            key = accountFoldersPushFiltersKeyStore.getReservedUncheckedDataSetKey();
            stringPrefsToSet(pref, key);
        }

        String key = "push_filtration_social_set";
        stringPrefsToSet(pref, key);
        key = "push_filtration_social_set_reserved";
        stringPrefsToSet(pref, key);
        key = "push_filtration_coupon_set";
        stringPrefsToSet(pref, key);
        key = "push_filtration_coupon_set_reserved";
        stringPrefsToSet(pref, key);
    }

    /**
     * An absent or empty value is skipped; otherwise the stored string is overwritten by the set
     * under the same key, with its own apply().
     */
    private void stringPrefsToSet(SharedPreferences prefs, String key) {
        String prefValue = prefs.getString(key, "");
        if (!TextUtils.isEmpty(prefValue)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(key, stringToSet(prefValue));
            editor.apply();
        }
    }

    /**
     * Parses s as a JSON array and adds each element's toString, so ["a","b",3] gives a, b and 3,
     * with duplicates merged. Text that is not a JSON array makes the constructor throw, and the
     * empty set is then returned and stored.
     */
    private Set<String> stringToSet(String s) {
        Set<String> uncheckedSet = new HashSet<>();
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) {
                uncheckedSet.add(array.get(i).toString());
            }
        } catch (JSONException ignored) {
        }
        return uncheckedSet;
    }


}
