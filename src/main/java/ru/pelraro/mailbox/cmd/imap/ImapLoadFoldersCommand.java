/*
 * Lists an account's IMAP folders as a flat list and then reports when expected system folders are
 * missing. The walk is depth-first from the store's default folder. Each folder is added before
 * its children, and its index is its position in the list. A folder's id comes from the INBOX
 * name, then from the provider's name mapping, then from special-use attributes, and otherwise
 * from a generator in which the system ids are reserved beforehand. When the result is set, the
 * ids of missing inbox, spam, sent, drafts and trash folders are sent to analytics.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.UniqueIdGenerator;
import unnamed.ImapProviderSettings;

@LogConfig(logTag = "ImapLoadFoldersCommand")
public class ImapLoadFoldersCommand extends ImapCommand {

    /**
     * SKIP_COUNTERS leaves the message and unread counts unset, which saves the per-folder count
     * requests.
     */
    public enum RequestStrategy {
        DEFAULT,
        SKIP_COUNTERS,
    }

    /**
     * Lives for the command's lifetime, so ids handed out stay unique across the whole tree walk.
     */
    private final UniqueIdGenerator uniqueIdGenerator = new UniqueIdGenerator();
    private final Context context;
    private final ImapProviderSettings providerSettings;
    private final RequestStrategy requestStrategy;

    public ImapLoadFoldersCommand(Context context, ImapProviderSettings providerSettings, String params,
                                  IMAPStore store, RequestStrategy requestStrategy) {
        super(params, store);
        this.context = context;
        this.providerSettings = providerSettings;
        this.requestStrategy = requestStrategy;
    }

    public ImapLoadFoldersCommand(Context context, ImapProviderSettings providerSettings, String params, IMAPStore store) {
        this(context, providerSettings, params, store, RequestStrategy.DEFAULT);
    }

    @Override
    protected Object executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadFolders(store);
    }

    @Override
    @Analytics
    protected void setResult(Object result) {
        // Every result is routed through reportMatchingErrors, which stores it through the parent
        // class before reporting. The cast assumes the result is a CommandStatus.
        reportMatchingErrors((CommandStatus<? extends List<MailBoxFolder>>) result);
    }

    protected List<MailBoxFolder> loadFolders(IMAPStore store) throws MessagingException, CancelledException {
        // Must run before the walk so that generated ids never clash with the fixed system ids.
        registerSpecialIds();

        List<MailBoxFolder> folders = new ArrayList<>();
        IMAPFolder root = (IMAPFolder)store.getDefaultFolder();
        collectFolders(folders, providerSettings, root, null);
        return folders;
    }

    // ids of the system folders must not be handed out to other folders
    private void registerSpecialIds() {
        uniqueIdGenerator.reserveIds(MailBoxFolder.FOLDER_ID_ARCHIVE, MailBoxFolder.FOLDER_ID_TRASH, MailBoxFolder.FOLDER_ID_INBOX, MailBoxFolder.FOLDER_ID_SENT, MailBoxFolder.FOLDER_ID_DRAFTS, MailBoxFolder.FOLDER_ID_SPAM);
    }

    private void collectFolders(List<MailBoxFolder> folders, ImapProviderSettings providerSettings,
                                @NotNull IMAPFolder parent, @Nullable MailBoxFolder userFolder) throws MessagingException, CancelledException {
        // A CancelledException is not caught in this method, so cancellation stops the entire
        // walk, not just the current folder.
        checkCancelled();
        for (Folder folder : parent.list()) {
            IMAPFolder imapFolder = (IMAPFolder)folder;
            checkCancelled();

            try {
                MailBoxFolder mailBoxFolder = createFolder(providerSettings, imapFolder);
                // The index is set before the add, so it equals the folder's position. Children
                // are then appended right after their parent, which gives a pre-order list.
                mailBoxFolder.setIndex(folders.size());
                folders.add(mailBoxFolder);

                collectSubFolders(folders, providerSettings, imapFolder, mailBoxFolder);

                // The parent's id is already set, because createFolder resolved it before the
                // recursion. Top-level folders, called with null, get no parent.
                if (userFolder != null) {
                    mailBoxFolder.setSubFolder(true);
                    mailBoxFolder.setParentId(userFolder.getId());
                }
            } catch (MessagingException e) {
                // a folder that fails to load is skipped
            }
        }
    }

    private boolean hasNoChildren(@NotNull IMAPFolder imapFolder) throws MessagingException {
        // Despite its name, the flag becomes true when the \HasNoChildren attribute is present. A
        // folder with no attributes therefore counts as possibly having children.
        boolean hasChildren = false;
        for (String attribute : imapFolder.getAttributes()) {
            if ("\\HasNoChildren".equals(attribute)) {
                hasChildren = true;
                break;
            }
        }
        return hasChildren;
    }

    private MailBoxFolder createFolder(ImapProviderSettings providerSettings, IMAPFolder imapFolder) throws MessagingException {
        MailBoxFolder mailBoxFolder = new MailBoxFolder();
        mailBoxFolder.setName(imapFolder.getName());
        String fullName = imapFolder.getFullName();
        // Falls back to the short name when the server gives an empty full name.
        fullName = TextUtils.isEmpty(fullName) ? mailBoxFolder.getName() : fullName;
        mailBoxFolder.setFullName(fullName);
        // The params are the account name, a string, for this command.
        mailBoxFolder.setAccountName((String) getParams());
        mailBoxFolder.setId(resolveFolderId(providerSettings, imapFolder));
        mailBoxFolder.setAccessType(0);

        if (requestStrategy != RequestStrategy.SKIP_COUNTERS) {
            // Folders that only hold other folders get zero counts without asking the server for
            // them.
            boolean canContainMessages = (imapFolder.getType() & Folder.HOLDS_MESSAGES) != 0;
            if (canContainMessages) {
                mailBoxFolder.setMessagesCount(imapFolder.getMessageCount());
                mailBoxFolder.setUnreadMessagesCount(imapFolder.getUnreadMessageCount());
            } else {
                mailBoxFolder.setMessagesCount(0);
                mailBoxFolder.setUnreadMessagesCount(0);
            }
        }

        return mailBoxFolder;
    }

    private void collectSubFolders(List<MailBoxFolder> folders, ImapProviderSettings providerSettings,
                                   IMAPFolder parent, MailBoxFolder mailBoxFolder) throws MessagingException, CancelledException {
        boolean canContainsFolders = (parent.getType() & Folder.HOLDS_FOLDERS) != 0;
        // Recursion needs the folder to be able to hold folders and to lack the \HasNoChildren
        // attribute.
        if (canContainsFolders && !hasNoChildren(parent)) {
            collectFolders(folders, providerSettings, parent, mailBoxFolder);
        }
    }

    private long resolveFolderId(ImapProviderSettings providerSettings, IMAPFolder imapFolder) throws MessagingException {
        final long result;
        // A folder named INBOX, in any letter case, always gets id 0, before any other lookup.
        if ("INBOX".equalsIgnoreCase(imapFolder.getName())) {
            result = 0L;
        } else {
            // -1 means unresolved, and each later source is tried only while the id is still -1.
            // Example: a folder unknown to the provider settings whose attributes include \Junk
            // gets the spam id, and the generator is never asked.
            long folderId = -1;

            if (providerSettings != null) {
                folderId = providerSettings.getFolderIdByName(imapFolder.getFullName());
            }
            if (folderId == -1) {
                folderId = idFromAttributes(imapFolder);
            }
            if (folderId == -1) {
                folderId = uniqueIdGenerator.nextId(imapFolder.getName());
            }
            result = folderId;
        }
        return result;
    }

    private long idFromAttributes(IMAPFolder imapFolder) throws MessagingException {
        String[] attributes = imapFolder.getAttributes();
        if (attributes.length == 0) {
            return -1;
        }

        long id;
        // The first recognised attribute wins; \Spam and \Junk both map to the spam folder.
        for (String attribute : attributes) {
            switch (attribute) {
                case "\\Drafts":
                    id = MailBoxFolder.FOLDER_ID_DRAFTS;
                    break;
                case "\\Trash":
                    id = MailBoxFolder.FOLDER_ID_TRASH;
                    break;
                case "\\Inbox":
                    id = MailBoxFolder.FOLDER_ID_INBOX;
                    break;
                case "\\Sent":
                    id = MailBoxFolder.FOLDER_ID_SENT;
                    break;
                case "\\Spam":
                case "\\Junk":
                    id = MailBoxFolder.FOLDER_ID_SPAM;
                    break;
                default:
                    id = -1;
                    break;
            }

            if (id != -1) {
                return id;
            }
        }

        return -1;
    }

    public String getDomain() {
        // The params must contain an '@', or indexing the split result fails. Only the text
        // between the first and second '@' is returned.
        return ((String) getParams()).split("@")[1];
    }

    public Context getContext() {
        return context;
    }

    @Analytics
    protected synchronized void reportMatchingErrors(CommandStatus<? extends List<MailBoxFolder>> status) {
        // The result is stored first, so the analytics work below cannot keep it from being set.
        super.setResult(status);

        final Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("domain", String.valueOf(getDomain()));

        FolderMatchingChecker checker = new FolderMatchingChecker();
        // For a status that is not OK the formatter returns null, which String.valueOf turns into
        // the text "null".
        params.put("folder", String.valueOf(checker.formatMissingIds(status)));
        boolean shouldReport = !checker.allFound();

        // Reports only when the context is not detached and at least one expected id is missing.
        if (!(context instanceof DetachedContext) && shouldReport) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).log("IMAPmatchingError_Error", params);
        }
    }

    public static class FolderMatchingChecker {
        /**
         * Set by formatMissingIds, so allFound is only meaningful after that call.
         */
        private boolean missing;

        public String formatMissingIds(CommandStatus<? extends List<MailBoxFolder>> status) {
            String result = null;
            if (status instanceof CommandStatus.OK) {
                List<MailBoxFolder> folders = status.getData();
                Set<Long> missingIds = findMissingIds(folders);
                missing = !missingIds.isEmpty();
                result = TextUtils.join(",", missingIds);
            } else {
                missing = false;
            }
            return result;
        }

        private Set<Long> findMissingIds(List<MailBoxFolder> folders) {
            // The insertion order (inbox, spam, sent, drafts, trash) fixes the order of the ids in
            // the reported string. Example: if only inbox and trash are found, the result is the
            // spam, sent and drafts ids joined by commas.
            Set<Long> shouldBeFound = new LinkedHashSet<>(Arrays.asList(
                    MailBoxFolder.FOLDER_ID_INBOX, MailBoxFolder.FOLDER_ID_SPAM,
                    MailBoxFolder.FOLDER_ID_SENT, MailBoxFolder.FOLDER_ID_DRAFTS,
                    MailBoxFolder.FOLDER_ID_TRASH));
            for (MailBoxFolder folder : folders) {
                shouldBeFound.remove(folder.getId());
            }
            return shouldBeFound;
        }

        public boolean allFound() {
            return !missing;
        }
    }
}
