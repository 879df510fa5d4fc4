/*
 * Caches mail messages by generated integer id. It also files each message into a sorted list per
 * account and per folder, so folder listings are read without a scan. putInternal and
 * removeInternal keep three things in step: that tree, the id-keyed base cache and a change map.
 * The nested index holder keeps lookup indexes over account, folder, flags, thread, date and text
 * fields. updateInternal uses the change map to spot a message whose folder changed and moves it
 * between folder lists before storing it again. getAll reads the tree for the current profile
 * login, and clear and notifyChanged signal observers through a content URI built from that login.
 */
package ru.pelraro.mailbox.content.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.mailbox.content.impl.SortedList;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailMessageCacheMap")
public class MailMessageCacheMap extends BaseIndexedCache<MailMessage, Integer> {

    // mTree Map<account, Map<folder_id, SortedList<MailMessage>>
    private final Map<String, Map<Long, SortedList<MailMessage>>> mTree = new HashMap<>();

    /**
     * Keyed by account plus server id. Each entry holds the folder and thread a message had when
     * it was put, next to the live object, so updateMail can tell whether it moved. Messages
     * without a server id are never tracked.
     */
    private final Map<MessageKey, MessageChanges> mMessageChangesMap = new HashMap<>();

    /**
     * Supplies the folder whose last message id can shorten the result of getAll.
     */
    private final FoldersCache mFoldersCache;

    public MailMessageCacheMap(MailboxContext context, ResourceObservable observable, FoldersCache folderCache) {
        super(context, observable, new MailMessageIndexHolder());
        mFoldersCache = folderCache;
    }

    /**
     * Returns the folder's existing list, or registers a new empty one, so callers can add to it
     * without a null check.
     */
    private SortedList<MailMessage> getMessagesInFolderOrAddEmpty(Map<Long, SortedList<MailMessage>> msgs, long folderId) {
        SortedList<MailMessage> folderMessages = msgs.get(folderId);
        if (folderMessages == null) {
            folderMessages = new SortedList<>();
            msgs.put(folderId, folderMessages);
        }
        return folderMessages;
    }

    @Override
    protected void putInternal(Integer key, MailMessage value) {
        // The tree is keyed by the message's own account name, while getAll looks up the profile
        // login, so the two must match for a message to be listed.
        Map<Long, SortedList<MailMessage>> msgs = mTree.get(value.getAccountName());
        if (msgs == null) {
            msgs = new HashMap<>();
            mTree.put(value.getAccountName(), msgs);
        }

        getMessagesInFolderOrAddEmpty(msgs, value.getFolderId()).add(value);

        // Only messages with a server id get a change entry. A repeated put replaces the entry,
        // which resets the recorded initial folder and thread to the current ones.
        if (value.getId() != null) {
            mMessageChangesMap.put(new MessageKey(value.getAccountName(), value.getId()),
                    new MessageChanges(new MessageInitialValue(value.getAccountName(),
                            value.getFolderId(), value.getMailThreadId()),
                            value));
        }

        super.putInternal(key, value);
    }

    @Override
    public MailMessage get(Integer id) {
        return super.get(id);
    }

    @Override
    protected void removeInternal(Integer key) {
        // The message is read before super.removeInternal runs, because its account, folder and id
        // are needed to find its tree list and change entry.
        MailMessage message = super.get(key);
        if (message != null) {
            if (message.getId() != null) {
                mMessageChangesMap.remove(new MessageKey(message.getAccountName(), message.getId()));
            }
            Map<Long, SortedList<MailMessage>> msgs = mTree.get(message.getAccountName());
            if (msgs != null) {
                SortedList<MailMessage> messages = msgs.get(message.getFolderId());
                if (messages != null) {
                    messages.remove(message);
                }
            }
        }
        super.removeInternal(key);
    }

    @Override
    protected void notifyChanged() {
        // The URI is built from the profile login read inside getUri, not when the builder is
        // created.
        notifyResourceChanged(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        mTree.clear();
        mMessageChangesMap.clear();
        super.clear();

        // After the tree, the change map and the base cache are emptied, observers get an
        // invalidation notice, not a change notice, for the same login URI.
        notifyResourceInvalidated(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    /**
     * A limit of -1 means the caller sets no cap, but the result can still be cut at the folder's
     * last message id.
     */
    public List<MailMessage> getAll(long folderId) {
        return getAll(folderId, -1);
    }

    /**
     * Returns the current profile's messages in a folder, in SortedList order, cut after the
     * folder's last known message id and after limit entries when limit is positive. Example with
     * 10 cached messages and the last id at index 4: limit -1 gives the first 5, limit 3 gives 3
     * and limit 8 gives 5. If the last id is the final element, or no position is found, only
     * limit applies. An uncut result is an unmodifiable view of the live cached list, so it
     * changes as the cache changes, while a cut result is a copy.
     */
    public List<MailMessage> getAll(long folderId, int limit) {
        List<MailMessage> objects;
        // Without a profile there is no login to look up, so the result is a new empty list.
        if (getContext().getProfile() == null) {
            objects = new ArrayList<>();
        } else {
            Map<Long, SortedList<MailMessage>> accountTree = mTree.get(getContext().getProfile().getLogin());
            if (accountTree == null) {
                objects = new ArrayList<>();
            } else {
                SortedList<MailMessage> msgs = accountTree.get(folderId);
                if (msgs == null) {
                    objects = new ArrayList<>();
                } else {
                    // Index at which the folder's last message id sits in the list. It is -1 when
                    // the folder is not cached, has no last id, or would sort past the end of the
                    // list.
                    int lastMsgIndex = findLastIdIndex(msgs, mFoldersCache.get(folderId));
                    int resultLimit = limit;
                    // A last index equal to size - 1 would not shorten the list, so only an
                    // earlier index caps the limit.
                    if (lastMsgIndex != -1 && lastMsgIndex != msgs.size() - 1) {
                        if (resultLimit > 0) {
                            resultLimit = Math.min(resultLimit, (lastMsgIndex + 1));
                        } else {
                            resultLimit = lastMsgIndex + 1;
                        }
                    }
                    // A limit of zero or less, or one at least the list size, returns the whole
                    // list.
                    if (resultLimit > 0 && resultLimit < msgs.size()) {
                        // Copying the sublist detaches the result from later changes to the cached
                        // list.
                        objects = Collections.unmodifiableList(new ArrayList<>(msgs.subList(0, resultLimit)));
                    } else {
                        objects = Collections.unmodifiableList(msgs);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Reads the thread index directly; a thread with no indexed message gives an immutable empty
     * list. Messages with an empty thread id are never added to this index.
     */
    public List<MailMessage> getAllInThread(String threadId) {
        List<MailMessage> messages = getIndexHolder().getIndex(CacheIndexField.THREAD).get(threadId);
        return messages == null ? Collections.<MailMessage>emptyList() : messages;
    }

    /**
     * Binary-searches the sorted list with a probe message that carries only the last id. The
     * result therefore depends on how MailMessage orders such a probe against full messages. A hit
     * returns its index; a miss returns the insertion point, or -1 when that point is past the
     * end.
     */
    private int findLastIdIndex(SortedList<MailMessage> msgs, MailBoxFolder folder) {
        int result = -1;
        if (folder != null) {
            String lastMessageId = folder.getLastMessageId();
            if (lastMessageId != null) {
                final MailMessage mailMessage = new MailMessage();
                mailMessage.setMetaData("{from FINDLASTIDINDEX},server_id = " + mailMessage.getId() + "; db_id = "
                        + mailMessage.getGeneratedId() + ";");
                mailMessage.setId(lastMessageId);
                int binarySearch = Collections.binarySearch(msgs, mailMessage);
                if (binarySearch >= 0) {
                    result = binarySearch;
                } else {
                    // XOR with all ones is a bitwise NOT. It turns binarySearch's result of
                    // -(insertion point) - 1 back into the insertion point, so -4 becomes 3.
                    int insPoint = binarySearch ^ 0xFFFFFFFF;
                    // An insertion point equal to size means every message sorts before the id, so
                    // no cut applies.
                    if (insPoint >= msgs.size()) {
                        insPoint = -1;
                    }
                    result = insPoint;
                }
            }
        }
        return result;
    }

    @Override
    protected void updateInternal(MailMessage object) {
        // The base update runs first. Then updateMail moves the message between folder lists using
        // its recorded initial folder. Finally remove and put rebuild the tree entry and a fresh
        // change record under the generated id.
        super.updateInternal(object);
        updateMail(object.getAccountName(), object.getId());
        removeInternal(object.getGeneratedId());
        putInternal(object.getGeneratedId(), object);
    }

    /**
     * Does nothing unless the message has a server id, a change record and a current folder that
     * differs from the recorded one. In that case it takes the tracked object out of the recorded
     * folder's list, adds it to its current folder's list and makes the current folder and thread
     * the new baseline. Example: recorded folder 1 and current folder 5 means the message is
     * removed from list 1, added to list 5, and the baseline becomes 5.
     */
    private void updateMail(String account, String mailId) {
        MessageChanges messageChanges = mailId == null ? null : mMessageChangesMap.get(new MessageKey(account, mailId));
        if (messageChanges != null && messageChanges.isMessageMoved()) {
            Map<Long, SortedList<MailMessage>> msgs = mTree.get(messageChanges.getInitialValue().getAccount());
            if (msgs != null) {
                SortedList<MailMessage> messages = msgs.get(messageChanges.getInitialValue().getFolder());
                if (messages != null) {
                    // The change record holds the live message, so the object removed here is the
                    // same one that now reports the new folder.
                    messages.remove(messageChanges.getCurrentValue());
                }

                getMessagesInFolderOrAddEmpty(msgs, messageChanges.getCurrentValue().getFolderId()).add(messageChanges.getCurrentValue());
                messageChanges.updateInitValue();
            }
        }
    }

    @Override
    public String toString() {
        // Only the tree is printed; change records and indexes are left out.
        final StringBuilder sb = new StringBuilder("MailMessageCacheMap{");
        sb.append("mTree=").append(Arrays.toString(mTree.entrySet().toArray()));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Indexes messages under their generated id. The two constructors must register the same set
     * of fields, because the copy constructor copies each index field by field.
     */
    public static class MailMessageIndexHolder extends BaseIndexHolder<Integer, MailMessage> {

        public MailMessageIndexHolder() {
            getIndexMap().put(CacheIndexField.ACCOUNT, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.SUBJECT, new PatriciaTrieIndex<>());
            getIndexMap().put(CacheIndexField.SNIPPET, new PatriciaTrieIndex<>());
            getIndexMap().put(CacheIndexField.FROM, new PatriciaTrieIndex<>());
            getIndexMap().put(CacheIndexField.TO, new PatriciaTrieIndex<>());
            getIndexMap().put(CacheIndexField.FOLDER, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.THREAD, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.IS_NEW, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.IS_MARKED, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.HAS_ATTACH, new HashMapIndex<>());
            getIndexMap().put(CacheIndexField.BODY, new HashMapIndex<>());
            // addToBaseIndex puts dates into this index truncated to the day.
            getIndexMap().put(CacheIndexField.DATE, new EqualsAndGreaterIndex<Date, MailMessage>());
        }

        /**
         * Builds an independent holder from copies of each index. Any field added to the no-arg
         * constructor needs a line here too, or the copy lacks that index.
         */
        private MailMessageIndexHolder(MailMessageIndexHolder original) {
            getIndexMap().put(CacheIndexField.ACCOUNT, original.getIndex(CacheIndexField.ACCOUNT).copy());
            getIndexMap().put(CacheIndexField.SUBJECT, original.getIndex(CacheIndexField.SUBJECT).copy());
            getIndexMap().put(CacheIndexField.SNIPPET, original.getIndex(CacheIndexField.SNIPPET).copy());
            getIndexMap().put(CacheIndexField.FROM, original.getIndex(CacheIndexField.FROM).copy());
            getIndexMap().put(CacheIndexField.TO, original.getIndex(CacheIndexField.TO).copy());
            getIndexMap().put(CacheIndexField.FOLDER, original.getIndex(CacheIndexField.FOLDER).copy());
            getIndexMap().put(CacheIndexField.THREAD, original.getIndex(CacheIndexField.THREAD).copy());
            getIndexMap().put(CacheIndexField.IS_NEW, original.getIndex(CacheIndexField.IS_NEW).copy());
            getIndexMap().put(CacheIndexField.IS_MARKED, original.getIndex(CacheIndexField.IS_MARKED).copy());
            getIndexMap().put(CacheIndexField.HAS_ATTACH, original.getIndex(CacheIndexField.HAS_ATTACH).copy());
            getIndexMap().put(CacheIndexField.BODY, original.getIndex(CacheIndexField.BODY).copy());
            getIndexMap().put(CacheIndexField.DATE, original.getIndex(CacheIndexField.DATE).copy());
        }

        @Override
        public Integer evaluate(MailMessage item) {
            // The generated id is the cache key, the same Integer that putInternal and
            // updateInternal receive.
            return item.getGeneratedId();
        }

        @Override
        public void put(MailMessage object) {
            // On put, a message without a server id is left out of every index.
            if (object.getId() != null) {
                addToBaseIndex(object);
                addToTextSearchIndex(object);
            }
        }

        @Override
        public void update(Collection<CacheObjectHolder<Integer, MailMessage>> holder) {
            List<Integer> ids = new ArrayList<>();
            List<MailMessage> newItems = new ArrayList<>();
            for (CacheObjectHolder<Integer, MailMessage> object : holder) {
                ids.add(object.getId());
                newItems.add(object.getItem());
            }
            removeByIdFromBaseIndex(ids);
            for (MailMessage message : newItems) {
                addToBaseIndex(message);
            }
        }

        private void addToTextSearchIndex(MailMessage object) {
            addIndexedField(CacheIndexField.SUBJECT, object.getSubject(), object);
            addIndexedField(CacheIndexField.SNIPPET, object.getSnippet(), object);
            addIndexedField(CacheIndexField.FROM, object.getFrom(), object);
            addIndexedField(CacheIndexField.TO, object.getTo(), object);
        }

        private void addToBaseIndex(MailMessage object) {
            addIndexedField(CacheIndexField.ACCOUNT, object.getAccountName(), object);
            addIndexedField(CacheIndexField.FOLDER, object.getFolderId(), object);
            addIndexedField(CacheIndexField.IS_NEW, object.isUnread(), object);
            addIndexedField(CacheIndexField.IS_MARKED, object.isFlagged(), object);
            addIndexedField(CacheIndexField.HAS_ATTACH, object.hasAttach(), object);

            // Body text is indexed only when a search result with non-empty text is attached.
            if (object.getMailboxSearch() != null && !TextUtils.isEmpty(object.getMailboxSearch().getSearchText())) {
                addIndexedField(CacheIndexField.BODY , object.getMailboxSearch().getSearchText(), object);
            }

            if (!TextUtils.isEmpty(object.getMailThreadId())) {
                addIndexedField(CacheIndexField.THREAD, object.getMailThreadId(), object);
            }

            Date date = object.getDate();
            if (date != null) {
                // The Date constructor that takes year, month and day keeps only the local
                // calendar day, so a 14:30 timestamp is indexed under 00:00 of the same day.
                Date newDate = new Date(date.getYear(), date.getMonth(), date.getDate());
                addIndexedField(CacheIndexField.DATE, newDate, object);
            }
        }

        @Override
        public void remove(MailMessage object) {
            removeFromIndex(object);
        }

        /**
         * Removal works from the message's current field values, so an entry is found only if
         * those values still equal what was indexed.
         */
        private void removeFromIndex(MailMessage object) {
            removeFromIndexField(CacheIndexField.ACCOUNT, object.getAccountName(), object);
            removeFromIndexField(CacheIndexField.SUBJECT, object.getSubject(), object);
            removeFromIndexField(CacheIndexField.SNIPPET, object.getSnippet(), object);
            removeFromIndexField(CacheIndexField.FROM, object.getFrom(), object);
            removeFromIndexField(CacheIndexField.TO, object.getTo(), object);
            removeFromIndexField(CacheIndexField.FOLDER, object.getFolderId(), object);
            removeFromIndexField(CacheIndexField.IS_NEW, object.isUnread(), object);
            removeFromIndexField(CacheIndexField.IS_MARKED, object.isFlagged(), object);
            removeFromIndexField(CacheIndexField.HAS_ATTACH, object.hasAttach(), object);

            if (object.getMailboxSearch() != null && !TextUtils.isEmpty(object.getMailboxSearch().getSearchText())) {
                removeFromIndexField(CacheIndexField.BODY, object.getMailboxSearch().getSearchText(), object);
            }

            if (!TextUtils.isEmpty(object.getMailThreadId())) {
                removeFromIndexField(CacheIndexField.THREAD, object.getMailThreadId(), object);
            }

            if (object.getDate() != null) {
                removeFromIndexField(CacheIndexField.DATE, object.getDate(), object);
            }
        }

        @Override
        public void removeById(Collection<Integer> ids) {
            removeByIdFromBaseIndex(ids);
            removeByIdFromTextIndex(ids);
        }

        private void removeByIdFromBaseIndex(Collection<Integer> ids) {
            removeFromIndexFieldById(CacheIndexField.THREAD, ids);
            removeFromIndexFieldById(CacheIndexField.ACCOUNT, ids);
            removeFromIndexFieldById(CacheIndexField.IS_MARKED, ids);
            removeFromIndexFieldById(CacheIndexField.IS_NEW, ids);
            removeFromIndexFieldById(CacheIndexField.HAS_ATTACH, ids);
            removeFromIndexFieldById(CacheIndexField.BODY, ids);
            removeFromIndexFieldById(CacheIndexField.FOLDER, ids);
            removeFromIndexFieldById(CacheIndexField.DATE, ids);
        }

        private void removeByIdFromTextIndex(Collection<Integer> ids) {
            removeFromIndexFieldById(CacheIndexField.SUBJECT, ids);
            removeFromIndexFieldById(CacheIndexField.SNIPPET, ids);
            removeFromIndexFieldById(CacheIndexField.FROM, ids);
            removeFromIndexFieldById(CacheIndexField.TO, ids);
        }

        @Override
        public IndexHolder<Integer, MailMessage> copy() {
            return new MailMessageIndexHolder(this);
        }
    }

    /**
     * Pairs the folder and thread recorded at put time with the live message, so a later change to
     * the message's folder shows up as a move.
     */
    static class MessageChanges {
        private final MessageInitialValue initialValue;
        private final MailMessage currentValue;

        private MessageChanges(MessageInitialValue initialValue, MailMessage currentValue) {
            this.initialValue = initialValue;
            this.currentValue = currentValue;
        }

        public boolean isMessageMoved() {
            // Compares primitive longs, so a message counts as moved when its current folder id
            // differs from the recorded one. The thread id plays no part.
            return !(initialValue.getFolder() == currentValue.getFolderId());
        }

        public MailMessage getCurrentValue() {
            return currentValue;
        }

        public MessageInitialValue getInitialValue() {
            return initialValue;
        }

        /**
         * Makes the current folder and thread the new baseline, so later updates report no move
         * until the folder changes again.
         */
        public void updateInitValue() {
            initialValue.setFolder(currentValue.getFolderId());
            initialValue.setThreadId(currentValue.getMailThreadId());
        }
    }

    /**
     * After a move only folder and thread are reset; the account stays fixed.
     */
    static class MessageInitialValue {
        long folder;
        final String account;
        String threadId;

        private MessageInitialValue(String account, long folder, String threadId) {
            this.folder = folder;
            this.account = account;
            this.threadId = threadId;
        }

        public long getFolder() {
            return folder;
        }

        public String getAccount() {
            return account;
        }

        public void setFolder(long folder) {
            this.folder = folder;
        }

        public String getThreadId() {
            return threadId;
        }

        public void setThreadId(String threadId) {
            this.threadId = threadId;
        }
    }

    /**
     * Identifies a tracked message by account and server id. Both fields are dereferenced in
     * equals and hashCode, so neither may be null.
     */
    static class MessageKey {
        private final String mAccount;
        private final String mMessageId;

        private MessageKey(@NotNull String account, @NotNull String messageId) {
            mAccount = account;
            mMessageId = messageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageKey that = (MessageKey) o;

            if (!mAccount.equals(that.mAccount)) return false;
            return mMessageId.equals(that.mMessageId);

        }

        @Override
        public int hashCode() {
            // Combines the two hashes with the usual multiplier of 31.
            int result = mMessageId.hashCode();
            result = 31 * result + mAccount.hashCode();
            return result;
        }
    }
}
