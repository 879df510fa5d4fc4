/*
 * Caches mail folders by generated id in a buffered cache and keeps two side lookups in step with
 * it: a sorted folder list per account, and a map from account plus folder id to folder. Both
 * lookups are maintained only in the internal put, remove and update hooks, so any path that
 * changes the base cache must pass through them. Reads by account use the current profile's login
 * as the account name. Change and clear events are published on the folder content URI.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.mailbox.content.impl.SortedList;
import ru.pelraro.mailbox.content.impl.UriMapper;

public class FoldersCache extends BufferedCacheImpl<MailBoxFolder, Integer> {


    /**
     * Maps an account name to that account's folders in SortedList order. getAll returns a
     * read-only view of one entry.
     */
    private final Map<String, SortedList<MailBoxFolder>> mTree = new HashMap<>();
    /**
     * Keyed by account name plus getId(), unlike the generated id used as the base cache key.
     */
    private final Map<FolderKey, MailBoxFolder> mFolderIdMap = new HashMap<>();


    public FoldersCache(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    @Override
    public void putInternal(Integer key, MailBoxFolder element) {
        // A key that is already cached is ignored, so a second put for the same generated id adds
        // no duplicate to the account list. Changes to an existing folder must go through
        // updateInternal.
        MailBoxFolder cachedElement = get(key);
        if (cachedElement == null) {
            String accountName = element.getAccountName();
            SortedList<MailBoxFolder> folders = mTree.get(accountName);
            if (folders == null) {
                folders = new SortedList<>();
                mTree.put(accountName, folders);
            }
            folders.add(element);

            mFolderIdMap.put(new FolderKey(accountName, element.getId()), element);
            super.putInternal(key, element);
        }
    }

    @Override
    protected void removeInternal(Integer key) {
        // This runs before super.removeInternal because the side entries are found through the
        // cached element's account and id.
        MailBoxFolder element = get(key);
        if (element != null) {
            List<MailBoxFolder> mailBoxFolders = mTree.get(element.getAccountName());
            if (mailBoxFolders != null) {
                mailBoxFolders.remove(element);
            }

            mFolderIdMap.remove(new FolderKey(element.getAccountName(), element.getId()));
        }
        super.removeInternal(key);
    }

    @Override
    protected void updateInternal(MailBoxFolder element) {
        super.updateInternal(element);
        // Removing and then putting under the same generated id re-sorts the folder in its account
        // list and re-keys it in the id map from this element.
        removeInternal(element.getGeneratedId());
        putInternal(element.getGeneratedId(), element);
    }

    @Override
    public void clear() {
        // The side lookups are emptied together with the base cache. The invalidation uses the
        // folder URI without a login, so it covers every account.
        mTree.clear();
        mFolderIdMap.clear();
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri();
            }
        });
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    public List<MailBoxFolder> getAll() {
        MailboxProfile profile = getContext().getProfile();
        if (profile == null) {
            return new ArrayList<MailBoxFolder>();
        }
        String login = profile.getLogin();
        // Folders are filed under element.getAccountName() but looked up by profile login, so the
        // two strings must match exactly. The returned view follows later changes to the list. The
        // fallback is a fresh mutable list.
        List<MailBoxFolder> folders = mTree.get(login);
        return folders != null ? Collections.unmodifiableList(folders) : new ArrayList<MailBoxFolder>();
    }

    @Nullable
    public MailBoxFolder get(long folderId) {
        MailboxProfile profile = getContext().getProfile();
        if (profile == null) {
            return null;
        }
        return get(folderId, profile.getLogin());
    }

    public MailBoxFolder get(long folderId, String accountName) {
        // Only an exact account and id pair matches, so ("a", 5) and ("b", 5) are different keys.
        return mFolderIdMap.get(new FolderKey(accountName, folderId));
    }

    public boolean hasAllMailFolder(String accountName) {
        return mFolderIdMap.get(new FolderKey(accountName, MailBoxFolder.FOLDER_ID_ARCHIVE)) != null;
    }

    /**
     * Value key whose equality and hash combine the account name and the boxed folder id. The hash
     * is 31 times the account hash plus the id hash.
     */
    static class FolderKey {

        private final String account;
        private final Long id;

        private FolderKey(String account, Long id) {
            this.account = account;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FolderKey folderKey = (FolderKey) o;

            if (!account.equals(folderKey.account)) {
                return false;
            }
            return id.equals(folderKey.id);
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + id.hashCode();
            return result;
        }

    }
}
