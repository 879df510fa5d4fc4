package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

/**
 * The sender conditions of server filters as the app stores them, and the check that finds which
 * senders of a new filter already have one.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterConditionRulesTest {

    private static final String ACCOUNT = "user@test.example";

    private AndroidConnectionSource mConnectionSource;
    private Dao<Filter, Integer> mFilterDao;
    private Dao<FilterCondition, Integer> mConditionDao;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null database name makes SQLiteOpenHelper open an in-memory database that is discarded
        // when the connection closes; onCreate and onUpgrade stay empty because TableUtils creates
        // the tables below.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        mConnectionSource = new AndroidConnectionSource(helper);
        TableUtils.createTable(mConnectionSource, Filter.class);
        TableUtils.createTable(mConnectionSource, FilterCondition.class);
        mFilterDao = DaoManager.createDao(mConnectionSource, Filter.class);
        mConditionDao = DaoManager.createDao(mConnectionSource, FilterCondition.class);

        Filter own = addFilter(ACCOUNT, "10", "boss@corp.example", "from");
        // A second condition on the same filter, named "subject", so its value must not count as a
        // sender.
        mConditionDao.create(new FilterCondition("subject", "news@corp.example", own));
        // A sender on another account, there to prove that the check is limited to ACCOUNT.
        addFilter("other@test.example", "20", "friend@mail.example", "from");
    }

    @After
    public void tearDown() {
        // DaoManager caches DAOs per connection source; clearing the cache keeps the next test
        // from reusing DAOs bound to this closed source.
        DaoManager.clearCache();
        mConnectionSource.close();
    }

    private Filter addFilter(String account, String id, String value, String name) throws Exception {
        // Every seeded filter uses move folder 5L, the same folder that existing() passes as
        // setMoveFolderId.
        Filter filter = new Filter(account, id, 5L, "Work", true, true);
        mFilterDao.create(filter);
        mConditionDao.create(new FilterCondition(name, value, filter));
        return filter;
    }

    @SuppressWarnings("unchecked")
    private List<String> existing(List<String> froms, String excludedFilterId) throws Exception {
        // The candidate senders go in as the new filter's froms, with move folder 5L.
        FilterParameters parameters = new FilterParameters.Builder().setFroms(froms).setMoveFolderId(5L).build();
        CheckFilterExisting command = new CheckFilterExisting(RuntimeEnvironment.getApplication(),
                new CheckFilterExisting.CheckFilterParams(ACCOUNT, parameters, excludedFilterId));
        // request runs the check against the given DAO, and getObj holds the list of candidate
        // senders that already have a filter; the cast is unchecked.
        return (List<String>) command.request(mFilterDao).getObj();
    }

    @Test
    public void storedFilterReadsBackItsConditions() throws Exception {
        List<Filter> filters = mFilterDao.queryForEq(Filter.COL_NAME_ACCOUNT, ACCOUNT);
        assertEquals(1, filters.size());
        int senders = 0;
        // getFrom returns every condition of the filter, "from" and "subject" alike, so isFrom is
        // needed to count senders: 2 conditions, 1 sender.
        for (FilterCondition condition : filters.get(0).getFrom()) {
            if (condition.isFrom()) {
                senders++;
                assertEquals("boss@corp.example", condition.getValue());
            }
        }
        assertEquals(1, senders);
        assertEquals(2, filters.get(0).getFrom().size());
    }

    @Test
    public void onlySendersOfTheSameAccountCountAsExisting() throws Exception {
        List<String> found = existing(Arrays.asList("boss@corp.example", "news@corp.example",
                "friend@mail.example", "new@mail.example"), null);

        // "news" is a subject condition and "friend" a filter of another account.
        assertEquals(Collections.singletonList("boss@corp.example"), found);
    }

    @Test
    public void theFilterBeingEditedIsNotItsOwnDuplicate() throws Exception {
        // Excluding "10", the only filter of ACCOUNT with this sender, leaves nothing; excluding
        // "11", which matches no filter, still finds the sender.
        assertTrue(existing(Collections.singletonList("boss@corp.example"), "10").isEmpty());
        assertEquals(1, existing(Collections.singletonList("boss@corp.example"), "11").size());
    }

    @Test
    public void senderConditionIsNamedFrom() {
        // isFrom depends only on the condition's name; no owning filter is needed.
        assertTrue(new FilterCondition("from", "a@b.example", null).isFrom());
        assertFalse(new FilterCondition("subject", "a@b.example", null).isFrom());
    }

    @Test
    public void pushFilterScreensAreFoundByTheirPreferenceKeys() {
        // fromKey must invert getKey for every type, so no two types may share a key.
        for (PushFilter.Type type : PushFilter.Type.values()) {
            assertEquals(type, PushFilter.Type.fromKey(type.getKey()));
        }
        // Pins one preference key string to FOLDER, so renaming that key breaks this test.
        assertEquals(PushFilter.Type.FOLDER, PushFilter.Type.fromKey("push_filtration_folder_screen"));
    }
}
