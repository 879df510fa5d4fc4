/*
 * Checks a folder list in two passes. First it gathers every folder id into a set. Then it
 * requires the inbox id to be in that set, and each sub folder's parent id as well.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Tells whether a cached folder list is whole: it holds the inbox, and every sub folder's parent
 * is in the list too.
 */
public class FolderStateChecker {

    private final List<MailBoxFolder> mFolders;

    public FolderStateChecker(List<MailBoxFolder> folders) {
        mFolders = folders;
    }

    public boolean isUpToDate() {
        Set<Long> ids = new HashSet<Long>();
        for (MailBoxFolder folder : mFolders) {
            ids.add(folder.getId());
        }
        // An empty list returns false here, because the inbox is missing.
        if (!ids.contains(MailBoxFolder.FOLDER_ID_INBOX)) {
            return false;
        }
        for (MailBoxFolder folder : mFolders) {
            if (folder.isSubFolder() && !ids.contains(folder.getParentId())) {
                return false;
            }
        }
        return true;
    }
}
