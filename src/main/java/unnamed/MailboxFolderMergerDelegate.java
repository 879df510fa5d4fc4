/*
 * Merges a folder list into the local folder table for the account named by mergeFolders' params,
 * which is read afresh on every query. All of the account's folders, ascending by _id, form the
 * comparison range, so top is the lowest id and bottom the highest. Removals delete by _id bound
 * and add their counts to mRemoved. Field mapping is left to MailBoxFolder.map, and hasElement
 * always reports true. After the base merge completes, any addition or removal marks the account
 * profile's settings as not synced.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailboxFolderIntegerDbMergerDelegate", logLevel =  Level.I)
public class MailboxFolderMergerDelegate extends DbMergerDelegate {
    private final Dao<MailboxProfile, String> profileDao;
    private MergeFolders mergeFolders;

    public MailboxFolderMergerDelegate(MergeFolders mergeFolders, Dao<MailBoxFolder, Integer> dao, Dao<MailboxProfile, String> profileDao, Comparator<MailBoxFolder> comparator) {
        super(dao, comparator);
        this.mergeFolders = mergeFolders;
        this.profileDao = profileDao;
    }

    @Override
    public PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder builder, Identifier top, Identifier bottom, List newElements) throws SQLException {
        return prepareRangeQuery(builder, (MailBoxFolder) top, (MailBoxFolder) bottom, newElements);
    }

    /**
     * Uses none of top, bottom or newElements and returns every folder of the account, so each
     * merge compares against the full stored list.
     */
    protected PreparedQuery<MailBoxFolder> prepareRangeQuery(QueryBuilder<MailBoxFolder, Integer> builder, MailBoxFolder top, MailBoxFolder bottom, List<MailBoxFolder> newElements) throws SQLException {
        return builder.orderBy("_id", true)
                .where()
                .eq("account", mergeFolders.getParams().getAccount())
                .prepare();
    }

    @Override
    public int removeTop(Identifier identifier) {
        return removeAboveFolder((MailBoxFolder) identifier);
    }

    /**
     * Deletes folders whose _id is below the given folder's id. A null folder clears the account.
     * The count is added to mRemoved even when it is 0.
     */
    public int removeAboveFolder(MailBoxFolder emailFolder) {
        int ret = 0;
        try {
            if (emailFolder == null) {
                ret = removeAllForAccount();
            } else {
                List<MailBoxFolder> toDelete = getDao().queryBuilder().orderBy("_id", true)
                        .where()
                        .eq("account", mergeFolders.getParams().getAccount())
                        .and()
                        .le("_id", emailFolder.getId())
                        .and()
                        .ne("_id", emailFolder.getId())
                        .query();
                ret = getDao().delete(toDelete);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mRemoved += ret;
        return ret;
    }

    /**
     * Deletes every folder of the account and returns the count, or 0 on failure. Callers add this
     * count to mRemoved.
     */
    private int removeAllForAccount() {
        int ret = 0;
        try {
            List<MailBoxFolder> allForAccount = getDao().queryForEq("account", mergeFolders.getParams().getAccount());
            ret = getDao().delete(allForAccount);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int removeBottom(Identifier identifier) {
        return removeBelowFolder((MailBoxFolder) identifier);
    }

    /**
     * Deletes folders with a larger _id than the given one. For example, with ids 1 to 5 and
     * folder 3, rows 4 and 5 go. A null folder clears the account. On SQLException the stack trace
     * is printed and 0 is added to mRemoved.
     */
    public int removeBelowFolder(MailBoxFolder emailFolder) {
        int ret = 0;
        try {
            if (emailFolder == null) {
                ret = removeAllForAccount();
            } else {
                List<MailBoxFolder> toDelete = getDao().queryBuilder().orderBy("_id", true)
                        .where()
                        .eq("account", mergeFolders.getParams().getAccount())
                        .and()
                        .gt("_id", emailFolder.getId())
                        .and()
                        .ne("_id", emailFolder.getId())
                        .query();
                ret = getDao().delete(toDelete);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mRemoved += ret;
        return ret;
    }

    @Override
    public boolean hasElement(Identifier id) {
        return isSyncable((MailBoxFolder) id);
    }

    /**
     * Always true, so hasElement treats every folder as present.
     */
    public boolean isSyncable(MailBoxFolder element) {
        return true;
    }

    @Override
    public void mapFrom(Object source, Object destination) {
        mapFolderFields((MailBoxFolder) source, (MailBoxFolder) destination);
    }

    public void mapFolderFields(MailBoxFolder source, MailBoxFolder destination) {
        MailBoxFolder.map(source, destination);
    }

    @Override
    public void onMergeCompleted() {
        super.onMergeCompleted();
        if (mAdded != 0 || mRemoved != 0) {
            try {
                UpdateBuilder<MailboxProfile, String> updateBuilder = profileDao.updateBuilder();
                updateBuilder.updateColumnValue("settings_synced", false).where()
                        .eq("_id", mergeFolders.getParams().getAccount());
                updateBuilder.update();
            } catch (SQLException e) {
            }
        }
    }
}
