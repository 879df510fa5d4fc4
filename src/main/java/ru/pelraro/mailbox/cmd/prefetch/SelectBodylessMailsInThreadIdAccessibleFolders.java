/*
 * Further limits the bodyless thread messages to folders of the params account whose access_type
 * is 0. It loads those folder ids with a separate query first and adds them as an IN clause.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectBodylessMailsInThreadIdAccessibleFolders extends SelectBodylessMailsInThread {

    public SelectBodylessMailsInThreadIdAccessibleFolders(Context context, SelectMessagesInThreadDbCmd.Params params) {
        super(context, params);
    }

    @Override
    protected void addThreadFilter(Where<MailMessage, String> where) throws SQLException {
        // The chain adds the thread filter, then has_content false, then this folder condition,
        // all joined by AND.
        super.addThreadFilter(where);
        where.and().in("mFolder", getAccessibleFolderIds());
    }

    /**
     * Runs a folder query each time the filter is built and collects the ids of the matching
     * MailBoxFolder rows.
     */
    private List<Long> getAccessibleFolderIds() throws SQLException {
        Dao<MailBoxFolder,Integer> folderDao = getDao(MailBoxFolder.class);
        List<Long> result = new ArrayList<Long>();
        List<MailBoxFolder> folderList = folderDao.queryBuilder().where().eq("account", getParams().getAccount())
                .and().eq("access_type", 0).query();
        for (MailBoxFolder folder : folderList) {
            result.add(folder.getId());
        }
        return result;
    }
}
