/*
 * Keeps a message's attachment edits apart from its starting attachment list. Additions, removals
 * (as entries and as positions in the initial list), inline attachments and server-side
 * attachments each live in their own list. getCurrentAttachments and getKeptInitialAttachments
 * replay those edits onto a copy of the initial list, and the id getters turn recorded positions
 * into server file ids and part ids. Most mutators call the optional ChangeListener through
 * notifyChanged; markAsAdded, setAddedAttachments, appendAddedAttachments, addFiles and
 * addServerAttachments do not. saveState packs the lists into a Serializable State, and the State
 * constructor rebuilds an editor from it.
 */
package ru.pelraro.fragments.adapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AttachEntryFactory;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsEditor")
public class AttachmentsEditor {
    /**
     * Positions in the initial list chosen for removal. getRemovedPartIds reads initialAttachments
     * at these positions and getRemovedServerFileIds reads existingServerAttachments at the same
     * positions.
     */
    private List<Integer> removedAttachmentIndexes = new ArrayList<>();
    private ArrayList<MailAttacheEntry> addedAttachments = new ArrayList<>();
    private List<MailAttacheEntry> existingServerAttachments = new ArrayList<>();
    /**
     * Entries removed from either list. removePendingRemovals subtracts these from computed lists,
     * and addNewAddedAttachments skips any entry found here.
     */
    private List<MailAttacheEntry> removedAttachments = new ArrayList<>();
    private final ArrayList<MailAttacheEntry> initialAttachments;
    private final ArrayList<MailAttacheEntry> inlineAttachments;
    private ChangeListener changeListener;

    /**
     * Uses the given list itself as the initial list, so replaceInitialAttachments later clears
     * and refills the caller's list.
     */
    public AttachmentsEditor(ArrayList<MailAttacheEntry> initialAttachments) {
        this.initialAttachments = initialAttachments;
        this.inlineAttachments = new ArrayList<>();
    }

    /**
     * Takes the saved lists as they are. The loop then makes sure each recorded index has its
     * initial entry in removedAttachments, adding it only when missing so it is not listed twice.
     * Every index must be a valid position in the initial list, or get throws.
     */
    public AttachmentsEditor(State state) {
        this.initialAttachments = state.getInitialAttacheEntries();
        removedAttachmentIndexes = state.getmRemovedAttachedFileIndexes();
        addedAttachments = state.getmAddedAttachments();
        removedAttachments = state.getRemovedAttachments();
        existingServerAttachments = state.getAttachmentDescriptionsExistingOnServer();
        inlineAttachments = state.getInlineAttachments();

        for (Integer index : removedAttachmentIndexes) {
            if (!removedAttachments.contains(initialAttachments.get(index))) {
                removedAttachments.add(initialAttachments.get(index));
            }
        }
    }

    /**
     * Copies each list into a new ArrayList, and null stays null, so edits on one editor do not
     * change the other's lists. The entries themselves and the change listener are shared.
     */
    public AttachmentsEditor(AttachmentsEditor other) {
        initialAttachments = other.initialAttachments == null ? null : new ArrayList<>(other.initialAttachments);
        removedAttachmentIndexes = other.removedAttachmentIndexes == null ? null : new ArrayList<>(other.removedAttachmentIndexes);
        addedAttachments = other.addedAttachments == null ? null : new ArrayList<>(other.addedAttachments);
        existingServerAttachments = other.existingServerAttachments == null ? null : new ArrayList<>(other.existingServerAttachments);
        removedAttachments = other.removedAttachments == null ? null : new ArrayList<>(other.removedAttachments);
        inlineAttachments = other.inlineAttachments == null ? null : new ArrayList<>(other.inlineAttachments);
        this.changeListener = other.changeListener;
    }

    public AttachmentsEditor() {
        this(new ArrayList<MailAttacheEntry>());
    }

    /**
     * Fires a non-null listener once right away, so it reacts to the current state without waiting
     * for an edit.
     */
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Adds up getFileSizeInBytes over the given list; an empty list gives 0.
     */
    public long sumFileSizes(List<? extends MailAttacheEntry> attachments) {
        long result = 0L;
        for (MailAttacheEntry entry : attachments) {
            result += entry.getFileSizeInBytes();
        }
        return result;
    }

    public void replaceInitialAttachments(List<MailAttacheEntry> newAttachments) {
        initialAttachments.clear();
        initialAttachments.addAll(newAttachments);
        notifyChanged();
    }

    public void replaceInlineAttachments(List<MailAttacheEntry> inlineAttachments) {
        this.inlineAttachments.clear();
        this.inlineAttachments.addAll(inlineAttachments);
        notifyChanged();
    }

    public ArrayList<MailAttacheEntry> getInlineAttachments() {
        return inlineAttachments;
    }

    /**
     * Replays edits on a copy: it starts from the initial entries, appends each added entry not
     * already present, then drops each removed entry. For example, initial [A, B], added [C] and
     * removed [B] gives [A, C]. Additions run before removals, so an entry in both lists ends up
     * absent.
     */
    public ArrayList<MailAttacheEntry> getCurrentAttachments() {
        ArrayList<MailAttacheEntry> attachments = new ArrayList<>(initialAttachments);
        addPendingAdditions(attachments);
        removePendingRemovals(attachments);
        return attachments;
    }

    private void addPendingAdditions(List<MailAttacheEntry> attachments) {
        for (MailAttacheEntry added : addedAttachments) {
            if (!attachments.contains(added)) {
                attachments.add(added);
            }
        }
    }

    /**
     * List.remove(Object) drops only the first equal element, so a duplicate in the list survives
     * one matching removal.
     */
    private void removePendingRemovals(List<? extends MailAttacheEntry> attachments) {
        for (MailAttacheEntry removed : removedAttachments) {
            if (attachments.contains(removed)) {
                attachments.remove(removed);
            }
        }
    }

    /**
     * Looks for the entry among added attachments first, then among initial ones, and acts on the
     * first equal match only. A matching added entry is taken out of addedAttachments and also
     * recorded as removed. A matching initial entry stays in the initial list, and its position
     * goes into removedAttachmentIndexes. With no match nothing changes and no listener call is
     * made.
     */
    public void removeAttachment(MailAttacheEntry attach) {
        if (addedAttachments != null) {
            for (int i = 0; i < addedAttachments.size(); i++) {
                if (addedAttachments.get(i).equals(attach)) {
                    removedAttachments.add(attach);
                    addedAttachments.remove(i);
                    notifyChanged();
                    return;
                }
            }
        }

        if (initialAttachments != null) {
            for (int i = 0; i < initialAttachments.size(); i++) {
                if (initialAttachments.get(i).equals(attach)) {
                    removedAttachmentIndexes.add(i);
                    removedAttachments.add(attach);
                    notifyChanged();
                    return;
                }
            }
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Does nothing when the entry is already added. Otherwise it adds the entry and clears any
     * earlier removal, so computed lists show it again. Callers do the listener call.
     */
    protected void markAsAdded(MailAttacheEntry entry) {
        if (!addedAttachments.contains(entry)) {
            addedAttachments.add(entry);
            if (removedAttachments.contains(entry)) {
                removedAttachments.remove(entry);
            }
        }
    }

    public void addAttachment(MailAttacheEntry entry) {
        markAsAdded(entry);
        notifyChanged();
    }

    /**
     * Each addAttachment call notifies and one more call follows, so n entries give n + 1 listener
     * calls and an empty list gives one.
     */
    public void addAttachments(List<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            addAttachment(entry);
        }
        notifyChanged();
    }

    /**
     * Counts only removals of initial entries by index and pending additions. Removing an entry
     * that was only added also takes it out of addedAttachments, so that removal leaves nothing
     * here.
     */
    public boolean hasChanges() {
        return !removedAttachmentIndexes.isEmpty() || !addedAttachments.isEmpty();
    }

    /**
     * Ignores removals: an initial entry marked removed still makes this true.
     */
    public boolean hasAttachments() {
        return !getInitialAttachments().isEmpty() || !addedAttachments.isEmpty();
    }

    /**
     * Maps each removed position to the file id of the server attachment at that position and
     * skips positions past the end. For example, indexes [0, 3] with two server entries yield one
     * id.
     */
    public List<String> getRemovedServerFileIds() {
        List<String> fileIds = new ArrayList<>();
        for (Integer index : removedAttachmentIndexes) {
            if (index < existingServerAttachments.size()) {
                fileIds.add(existingServerAttachments.get(index).getFileId());
            }
        }
        return fileIds;
    }

    /**
     * Reads each removed position from initialAttachments without a bounds check, so every index
     * must be valid there.
     */
    public List<String> getRemovedPartIds() {
        List<String> partIds = new ArrayList<>();
        for (Integer index : removedAttachmentIndexes) {
            partIds.add(initialAttachments.get(index).getPartId());
        }
        return partIds;
    }

    public List<String> getServerFileIds() {
        List<String> fileIds = new ArrayList<>();
        for (MailAttacheEntry file : existingServerAttachments) {
            fileIds.add(file.getFileId());
        }
        return fileIds;
    }

    /**
     * Wraps each Attach as a MailAttacheEntryVirtual. A null list is ignored, and no listener call
     * is made.
     */
    public void addServerAttachments(List<Attach> attachments) {
        if (attachments != null) {
            for (Attach attach : attachments) {
                existingServerAttachments.add(new MailAttacheEntryVirtual(attach));
            }
        }
    }

    public ArrayList<MailAttacheEntry> getAddedAttachments() {
        return addedAttachments;
    }

    public ArrayList<MailAttacheEntry> getInitialAttachments() {
        return initialAttachments;
    }

    /**
     * Works like getCurrentAttachments without the additions: the initial entries minus recorded
     * removals.
     */
    public List<MailAttacheEntry> getKeptInitialAttachments() {
        ArrayList<MailAttacheEntry> kept = new ArrayList<>(getInitialAttachments());
        removePendingRemovals(kept);
        return kept;
    }

    /**
     * The State stores these same list objects rather than copies, so later edits here also show
     * through a State saved earlier.
     */
    public State saveState() {
        return new State(initialAttachments, removedAttachmentIndexes,
                addedAttachments, removedAttachments, existingServerAttachments, inlineAttachments);
    }

    public void setAddedAttachments(List<MailAttacheEntry> attachments) {
        addedAttachments.clear();
        addedAttachments.addAll(attachments);
    }

    /**
     * Keeps only entries that are neither removed nor already added, then appends them together.
     * Duplicates within addedNew itself all pass, because each check runs against addedAttachments
     * before any entry is appended.
     */
    public void addNewAddedAttachments(List<MailAttacheEntry> addedNew) {
        List<MailAttacheEntry> newAttaches = new ArrayList<>();
        for (MailAttacheEntry att : addedNew) {
            if (!removedAttachments.contains(att)
                    && !addedAttachments.contains(att)) {
                newAttaches.add(att);
            }
        }
        addedAttachments.addAll(newAttaches);
        notifyChanged();
    }

    /**
     * Appends without duplicate checks or a listener call.
     */
    public void appendAddedAttachments(List<MailAttacheEntry> uriList) {
        addedAttachments.addAll(uriList);
    }

    /**
     * Compares every list except inlineAttachments and ignores the listener. hashCode below uses
     * the same five lists, so equal editors hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentsEditor that = (AttachmentsEditor) o;

        if (initialAttachments != null ? !initialAttachments.equals(that.initialAttachments) : that.initialAttachments != null)
            return false;
        if (removedAttachmentIndexes != null ? !removedAttachmentIndexes.equals(that.removedAttachmentIndexes)
                : that.removedAttachmentIndexes != null)
            return false;
        if (addedAttachments != null ? !addedAttachments.equals(that.addedAttachments) : that.addedAttachments != null)
            return false;
        if (existingServerAttachments != null ? !existingServerAttachments.equals(that.existingServerAttachments)
                : that.existingServerAttachments != null)
            return false;
        return !(removedAttachments != null ? !removedAttachments.equals(that.removedAttachments)
                : that.removedAttachments != null);

    }

    @Override
    public int hashCode() {
        int result = initialAttachments != null ? initialAttachments.hashCode() : 0;
        result = 31 * result + (removedAttachmentIndexes != null ? removedAttachmentIndexes.hashCode() : 0);
        result = 31 * result + (addedAttachments != null ? addedAttachments.hashCode() : 0);
        result = 31 * result + (existingServerAttachments != null ? existingServerAttachments.hashCode() : 0);
        result = 31 * result + (removedAttachments != null ? removedAttachments.hashCode() : 0);
        return result;
    }

    /**
     * Builds entries from the file's absolute path and appends them through
     * appendAddedAttachments, so there is no duplicate check and no listener call.
     */
    public void addFiles(File file) {
        appendAddedAttachments(AttachEntryFactory.fromPaths(Collections.singletonList(file.getAbsolutePath())));
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Serializable snapshot of an editor's lists that the AttachmentsEditor(State) constructor
     * reads back. It keeps the given lists by reference.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 173310856106478813L;
        private final ArrayList<MailAttacheEntry> mInitialAttacheEntries;
        private final List<Integer> mRemovedAttachedFileIndexes;
        private final ArrayList<MailAttacheEntry> mAddedAttachments;
        private List<MailAttacheEntry> mAttachmentDescriptionsExistingOnServer = new ArrayList<>();
        private final List<MailAttacheEntry> mRemovedAttachments;
        private final ArrayList<MailAttacheEntry> mInlineAttachments;

        public State(ArrayList<MailAttacheEntry> mInitialAttacheEntries, List<Integer> mRemovedAttachedFileIndexes,
                     ArrayList<MailAttacheEntry> mAddedAttachments, List<MailAttacheEntry> mRemovedAttachments,
                     List<MailAttacheEntry> attachmentDescriptionsExistingOnServer,
                     ArrayList<MailAttacheEntry> inlineAttachments) {
            this.mInitialAttacheEntries = mInitialAttacheEntries;
            this.mRemovedAttachedFileIndexes = mRemovedAttachedFileIndexes;
            this.mAddedAttachments = mAddedAttachments;
            this.mRemovedAttachments = mRemovedAttachments;
            mAttachmentDescriptionsExistingOnServer = attachmentDescriptionsExistingOnServer;
            mInlineAttachments = inlineAttachments;
        }

        public List<MailAttacheEntry> getAttachmentDescriptionsExistingOnServer() {
            return mAttachmentDescriptionsExistingOnServer;
        }

        public ArrayList<MailAttacheEntry> getInitialAttacheEntries() {
            return mInitialAttacheEntries;
        }

        public List<Integer> getmRemovedAttachedFileIndexes() {
            return mRemovedAttachedFileIndexes;
        }

        public ArrayList<MailAttacheEntry> getmAddedAttachments() {
            return mAddedAttachments;
        }

        public List<MailAttacheEntry> getRemovedAttachments() {
            return mRemovedAttachments;
        }

        public ArrayList<MailAttacheEntry> getInlineAttachments() {
            return mInlineAttachments;
        }
    }
}
