/*
 * Runs the same folder merge as `MergeFolders`, but returns the folders the delegate reports as
 * added or changed instead of the base response. The delegate subclass records each such folder
 * after the base handling has run.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

import unnamed.MailboxFolderMergerDelegate;

public class MergeFoldersGetChanged extends MergeFolders {

    /**
     * Filled by the delegate during the merge and never cleared, so it holds every folder reported
     * in every merge this instance runs.
     */
    private final List<MailBoxFolder> changedFolders = new ArrayList<MailBoxFolder>();

    public MergeFoldersGetChanged(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> onExecute() {
        // The base response is discarded. The base `onExecute` throws on failure, so reaching the
        // return means the merge succeeded.
        super.onExecute();
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(changedFolders);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate(Dao<MailBoxFolder, Integer> dao) {
        Dao<MailboxProfile, String> profiles = MailContentProvider.getAccountDao(getContext());
        return new MailboxFolderMergerDelegate(this, dao, profiles, folderIdComparator) {
            @Override
            public void onElementChanged(Identifier newInstance, Identifier oldInstance, int numberOfElement) {
                super.onElementChanged(newInstance, oldInstance, numberOfElement);
                changedFolders.add((MailBoxFolder) newInstance);
            }

            @Override
            public void onElementAdded(Identifier instance, int numberOfElement) {
                super.onElementAdded(instance, numberOfElement);
                changedFolders.add((MailBoxFolder) instance);
            }
        };
    }
}
