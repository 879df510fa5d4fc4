/*
 * Creates three push filter tables, then moves push filter settings from the default
 * SharedPreferences into them. One group row is inserted per Type. Item rows are inserted for
 * socials and services parsed from a stored JSON string and for folders read from the folder
 * table, all with state false. Rows whose ids appear in the stored checked sets are then updated
 * to true. Every legacy key is staged for removal on one Editor, and that Editor is applied at the
 * end.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AccountFoldersPushFiltersKeyStore;
import ru.pelraro.mailbox.content.pushfilters.PushFilter.Type;

public class From120To121 extends MigrationWithContext implements Migration {

    /**
     * Keys of legacy preference entries that are read here and then removed; the coupon set holds
     * the checked service ids.
     */
    public static final String KEY_PREF_PUSH_FILTER_SOCIAL_SET_RESERVED = "push_filtration_social_set_reserved";

    public static final String KEY_PREF_PUSH_FILTER_SOCIAL_SET = "push_filtration_social_set";

    public static final String KEY_PREF_PUSH_FILTER_COUPON_SET_RESERVED = "push_filtration_coupon_set_reserved";

    public static final String KEY_PREF_PUSH_FILTER_COUPON_SET = "push_filtration_coupon_set";

    /**
     * Key of a JSON string whose social and service arrays hold objects carrying a name and an
     * integer id.
     */
    public static final String KEY_PREF_PUSH_SOCIAL_NETWORKS_AND_SERVICES_ID = "push_social_networks_and_services_id";

    /**
     * Item rows are unique on account, title, id and item_type, so inserting the same item again
     * fails; SQLiteDatabase.insert reports that by returning -1 rather than throwing.
     */
    public static final String CREATE_PUSH_FILTER_ITEM =
            "CREATE TABLE IF NOT EXISTS `push_filter_item` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `account` VARCHAR , `title` VARCHAR " +
                    ", `id` BIGINT , `state` SMALLINT , `item_type` VARCHAR , UNIQUE (`account`,`title`,`id`,`item_type`) ) ";
    /**
     * Holds one row per filter type, unique on item_type, with that type's state.
     */
    public static final String CREATE_PUSH_GROUP_FILTER =
            "CREATE TABLE IF NOT EXISTS `push_filter_group` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `item_type` VARCHAR , `state` " +
                    "SMALLINT ,  UNIQUE (`item_type`)) ";

    /**
     * Only created here; nothing in this class writes to filter_action.
     */
    public static final String CREATE_PUSH_FILTER_ACTION =
            "CREATE TABLE IF NOT EXISTS `filter_action` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `item_id` BIGINT , `previous_state` " +
                    "SMALLINT , `action_type` VARCHAR , UNIQUE (`_id`) ) ";

    /**
     * Reads every folder ordered by index, leaving out the five listed _id values.
     */
    private static final String GET_FOLDERS = "SELECT `account`, `_id`, `name` FROM `folder` WHERE (`_id` <> 500001" +
            " AND `_id` <> 500000 AND `_id` <> 950 AND `_id` <> 500002 AND `_id` <> 500009 ) ORDER BY `index` ";
    private static final String SOCIAL = "social";
    private static final String SERVICE = "service";
    /**
     * Turns stored id strings into longs; a non-numeric string throws NumberFormatException, which
     * nothing here catches, so the migration stops.
     */
    private static final Transformer<String, Long> STRING_TO_LONG_TRANSFORMER = new Transformer<String, Long>() {
        @Override
        public Long transform(String input) {
            return Long.parseLong(input);
        }
    };
    /**
     * Field initializers run after super(context) returns, so getContext() is called once the
     * superclass constructor has finished.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    public From120To121(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_PUSH_FILTER_ITEM);
        db.execSQL(CREATE_PUSH_GROUP_FILTER);
        db.execSQL(CREATE_PUSH_FILTER_ACTION);

        // The tables must exist before preference data is copied into them.
        moveDataFromSharedPrefToDB(db);
    }

    private void moveDataFromSharedPrefToDB(SQLiteDatabase db) {
        // Removals are only staged until apply() at the end, so the preference reads below still
        // see the old values.
        Editor editor = prefs().edit();

        // Rows are inserted unchecked first; the mark calls below only update existing rows, so
        // they must come after these inserts.
        createGroupPushFilters(db);
        createSocialAndServiceItems(db);

        editor.remove(KEY_PREF_PUSH_SOCIAL_NETWORKS_AND_SERVICES_ID);

        // Each checked id sets state true on every SOCIAL row with that id; these rows have a null
        // account.
        for (Long id : getCheckedSocials()) {
            mark(db, id, Type.SOCIAL);
        }
        editor.remove(KEY_PREF_PUSH_FILTER_SOCIAL_SET);
        editor.remove(KEY_PREF_PUSH_FILTER_SOCIAL_SET_RESERVED);

        for (Long id : getCheckedServices()) {
            mark(db, id, Type.SERVICE);
        }
        editor.remove(KEY_PREF_PUSH_FILTER_COUPON_SET);
        editor.remove(KEY_PREF_PUSH_FILTER_COUPON_SET_RESERVED);

        // Accounts come from folder rows, so the per-account keys of an account with no folders
        // are left in place.
        List<RawFolder> rawFolders = getAllFolders(db);
        Set<String> accounts = new HashSet<>(CollectionUtils.collect(rawFolders, new Transformer<RawFolder, String>() {
            @Override
            public String transform(RawFolder input) {
                return input.mAccount;
            }
        }));

        createFilters(db, rawFolders);

        // For example, if account A's checked set is {"7"}, only the FOLDER row with id 7 and
        // account A becomes true; folder 7 of any other account stays false.
        for (String account : accounts) {
            for (Long id : getCheckedFolders(account)) {
                mark(db, id, account);
            }
            removeFoldersFromPrefs(account, editor);
        }

        // If anything above throws, this line is never reached and every legacy key stays in the
        // preferences.
        editor.apply();
    }

    private SharedPreferences prefs() {
        return mPrefs;
    }

    /**
     * Inserts one push_filter_group row per Type constant; its state comes from the preference
     * under the type's key and defaults to false.
     */
    private void createGroupPushFilters(SQLiteDatabase db) {
        for (Type groupType : Type.values()) {
            boolean defaultState = getGroupFilterStateFromSharedPreference(groupType);
            createGroupFilter(db, groupType, defaultState);
        }
    }

    private boolean getGroupFilterStateFromSharedPreference(Type groupType) {
        return prefs().getBoolean(groupType.getKey(), false);
    }

    /**
     * A missing key yields an empty set, so nothing is marked for that account.
     */
    private Collection<Long> getCheckedFolders(String account) {
        AccountFoldersPushFiltersKeyStore keyStore = new AccountFoldersPushFiltersKeyStore(account);
        return CollectionUtils.collect(
                prefs().getStringSet(keyStore.getCheckedDataSetKey(), Collections.<String>emptySet()),
                STRING_TO_LONG_TRANSFORMER);
    }

    /**
     * Removes the checked and unchecked sets and their reserved variants; the unchecked sets are
     * never read, because every item starts with state false.
     */
    private void removeFoldersFromPrefs(String account, Editor editor) {
        AccountFoldersPushFiltersKeyStore keyStore = new AccountFoldersPushFiltersKeyStore(account);
        editor.remove(keyStore.getCheckedDataSetKey());
        editor.remove(keyStore.getUncheckedDataSetKey());
        editor.remove(keyStore.getReservedCheckedDataSetKey());
        editor.remove(keyStore.getReservedUncheckedDataSetKey());
    }

    /**
     * Social and service rows have no account; the title is the JSON name and the id is the JSON
     * id parsed back to a long.
     */
    private void createSocialAndServiceItems(SQLiteDatabase db) {
        for (Entry<String, String> social : extractData(SOCIAL).entrySet()) {
            createFilter(db, null, social.getKey(), Long.parseLong(social.getValue()), false, Type.SOCIAL);
        }
        for (Entry<String, String> service : extractData(SERVICE).entrySet()) {
            createFilter(db, null, service.getKey(), Long.parseLong(service.getValue()), false, Type.SERVICE);
        }
    }

    private void createFilters(SQLiteDatabase db, List<RawFolder> rawFolders) {
        for (RawFolder rawFolder : rawFolders) {
            createFilter(db, rawFolder.mAccount, rawFolder.mTitle, rawFolder.mItemId, false, Type.FOLDER);
        }
    }

    /**
     * A boolean put into ContentValues is stored by SQLite as 1 or 0.
     */
    private void createGroupFilter(SQLiteDatabase db, Type groupType, boolean defaultState) {
        ContentValues values = new ContentValues();
        values.put("item_type", groupType.toString());
        values.put("state", defaultState);
        db.insert("push_filter_group", null, values);
    }

    /**
     * Cursor columns follow GET_FOLDERS: account, then _id, then name.
     */
    private List<RawFolder> getAllFolders(SQLiteDatabase db) {
        List<RawFolder> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(GET_FOLDERS, new String[0]);
        while (cursor.moveToNext()) {
            String account = cursor.getString(0);
            Long folderId = cursor.getLong(1);
            String title = cursor.getString(2);
            result.add(new RawFolder(account, title, folderId));
        }
        cursor.close();
        return result;
    }

    /**
     * Folder rows carry the folder _id in id; social and service rows carry the JSON id.
     */
    private void createFilter(SQLiteDatabase db, String account, String title, Long id, boolean defaultState, Type type) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("account", account);
        values.put("id", id);
        values.put("state", defaultState);
        values.put("item_type", type.toString());
        db.insert("push_filter_item", null, values);
    }

    private Collection<Long> getCheckedSocials() {
        return CollectionUtils.collect(prefs().getStringSet(KEY_PREF_PUSH_FILTER_SOCIAL_SET, Collections.<String>emptySet()), STRING_TO_LONG_TRANSFORMER);
    }

    private Collection<Long> getCheckedServices() {
        return CollectionUtils.collect(prefs().getStringSet(KEY_PREF_PUSH_FILTER_COUPON_SET, Collections.<String>emptySet()), STRING_TO_LONG_TRANSFORMER);
    }

    /**
     * Updates by id and type; an id with no matching row changes nothing.
     */
    private void mark(SQLiteDatabase db, Long id, Type type) {
        ContentValues values = new ContentValues();
        values.put("state", true);
        db.update("push_filter_item", values, "`id` = ? AND `item_type` = ?", new String[]{id.toString(), type.toString()});
    }

    /**
     * The folder overload also matches on account, because the same folder id can occur under
     * several accounts.
     */
    private void mark(SQLiteDatabase db, Long id, String account) {
        ContentValues values = new ContentValues();
        values.put("state", true);
        db.update("push_filter_item", values, "`id` = ? AND `item_type` = ? AND `account` = ?", new String[]{id.toString(), "FOLDER", account});
    }

    /**
     * A TreeMap keeps names sorted, so rows are inserted alphabetically, and a repeated name keeps
     * its last id. A missing array or bad JSON is logged, and the method returns whatever was
     * collected before the error, which may be empty.
     */
    private Map<String, String> extractData(String key) {
        Map<String, String> data = new TreeMap<>();
        try {
            String json = prefs().getString(KEY_PREF_PUSH_SOCIAL_NETWORKS_AND_SERVICES_ID, null);
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray array = jsonObject.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject subJsonObject = (JSONObject) array.get(i);
                    // For example, {"social":[{"name":"x","id":5}]} with key social yields "x"
                    // mapped to "5".
                    data.put(subJsonObject.getString("name"), String.valueOf(subJsonObject.getInt("id")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * One folder row from getAllFolders: its owning account, its name and its _id.
     */
    static class RawFolder {
        public final String mAccount;
        public final String mTitle;
        public final Long mItemId;

        public RawFolder(String account, String title, Long itemId) {
            mAccount = account;
            mTitle = title;
            mItemId = itemId;
        }
    }
}
