/*
 * Merges a chunk of mailbox folders. Before the params reach the base class, the folders are
 * sorted in place by `FoldersSorter` and numbered in that order through `setIndex`. The merge
 * itself uses `MailboxFolderMergerDelegate`, given this command, the folder DAO, the account DAO
 * and an id comparator.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.FoldersSorter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.MailboxFolderMergerDelegate;

@LogConfig(logTag = "MergeFolders", logLevel = Level.I)
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<MailBoxFolder>, MailBoxFolder, Integer> {

    /**
     * Orders folders by the int cast of their id difference; equal ids give 0.
     */
    protected static final Comparator<MailBoxFolder> folderIdComparator = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
            return (int) (lhs.getId() - rhs.getId());
        }
    };

    public MergeFolders(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, assignFolderIndexes(context, params));
    }

    /**
     * Changes the params' own list and its folders in place and returns the same params object.
     * For example, three folders get indexes 0, 1 and 2 in sorted order.
     */
    private static MergeChunkParams<MailBoxFolder> assignFolderIndexes(Context context, MergeChunkParams<MailBoxFolder> params) {
        List<MailBoxFolder> items = params.getItems();
        FoldersSorter sorter = new FoldersSorter();
        sorter.sortFolders(items);
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            MailBoxFolder folder = items.get(i);
            folder.setIndex(index++);
        }
        return params;
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate(Dao<MailBoxFolder, Integer> dao) {
        // The account DAO comes from `MailContentProvider` and is passed, together with the folder
        // DAO, into the delegate.
        Dao<MailboxProfile, String> profiles = MailContentProvider.getAccountDao(getContext());
        return new MailboxFolderMergerDelegate(this, dao, profiles, folderIdComparator);
    }
}
