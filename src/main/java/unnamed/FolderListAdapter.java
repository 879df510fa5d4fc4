/*
 * Renders the folder list through the MailFoldersAdapter base with the folder_list_item layout.
 * The folder whose id equals the data manager's current folder id is highlighted. Depending on the
 * folder kind, each row then shows no extra control, a clean button, or an unread counter, and
 * taps on the clean button go to an optional FolderCleanListener. Icons are chosen per folder
 * kind, including the virtual flagged, unread and attachment folders.
 */
package unnamed;

import static ru.pelraro.mailbox.content.MailBoxFolder.isAllMail;
import static ru.pelraro.mailbox.content.MailBoxFolder.isDraft;
import static ru.pelraro.mailbox.content.MailBoxFolder.isIncoming;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSent;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSpam;
import static ru.pelraro.mailbox.content.MailBoxFolder.isTrash;
import static ru.pelraro.mailbox.content.MailBoxFolder.isVirtualFlagged;
import static ru.pelraro.mailbox.content.MailBoxFolder.isVirtualUnread;
import static ru.pelraro.mailbox.content.MailBoxFolder.isVirtualWithAttachments;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.uikit.view.HightLightedLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public class FolderListAdapter extends MailFoldersAdapter {

    private final FolderCleanListener cleanListener;

    public FolderListAdapter(Context context, FolderCleanListener cleanListener, FolderListListener listener) {
        super(context, listener, R.layout.folder_list_item);
        this.cleanListener = cleanListener;
    }
    @Override
    public void setFolders(List<MailBoxFolder> folders) {
        super.setFolders(folders);
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View view, int position) {
        // The casts require folder_list_item to use a HightLightedLayout at its root and a
        // HighlightedTextView as the title; any other view type throws ClassCastException.
        super.bindFolder(folder, view, position);
        ((HighlightedTextView)getTitleView()).setHighlighted(folder.getId() == getDataManager().getCurrentFolderId());
        ((HightLightedLayout)view).setHighlighted(folder.getId() == getDataManager().getCurrentFolderId());
        bindFolderActions(folder, view);
    }

    private void bindFolderActions(final MailBoxFolder folder, View view) {
        final TextView counterView = (TextView) view.findViewById(R.id.counter);
        final TextView cleanView = (TextView) view.findViewById(R.id.button_clean);
        // All Mail shows neither control; Trash and Spam get a clean button instead of a counter;
        // every other folder gets the unread counter. Each branch hides the view it does not use
        // because rows are recycled.
        if (isAllMail(folder)) {
            cleanView.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        } else if (isTrash(folder) || isSpam(folder)) {
            counterView.setVisibility(View.GONE);
            bindCleanButton(folder, cleanView);
        } else {
            cleanView.setVisibility(View.GONE);
            bindUnreadCount(folder, counterView);
        }
    }

    private void bindCleanButton(final MailBoxFolder folder, final TextView cleanView) {
        // The button appears only when the folder holds at least one message. The click handler
        // captures this row's folder, and with a null cleanListener a tap does nothing.
        if (folder.getMessagesCount() > 0) {
            cleanView.setVisibility(View.VISIBLE);
            cleanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cleanListener != null) {
                        cleanListener.onCleanRequested(folder);
                    }
                }
            });
        } else {
            cleanView.setVisibility(View.GONE);
        }
    }

    private void bindUnreadCount(MailBoxFolder folder, TextView counterView) {
        final int unread = folder.getUnreadMessagesCount();
        // For example, 12 unread messages shows "12", while 0 hides the counter.
        if (unread > 0) {
            counterView.setText(String.valueOf(unread));
            counterView.setVisibility(View.VISIBLE);
        } else {
            counterView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getIconRes(MailBoxFolder folder) {
        // The order matters: a restricted folder shows the lock icon even if it is the inbox, and
        // the virtual folders are checked only after all the system folders.
        return folder.isAccessRestricted() ? R.drawable.ic_folder_lock : isIncoming(folder) ? R.drawable.ic_folder_inbox :
                isSpam(folder) ? R.drawable.ic_folder_spam : isSent(folder) ? R.drawable.ic_folder_sent : isDraft(folder) ?
                        R.drawable.ic_folder_drafts : isTrash(folder) ? R.drawable.ic_folder_trash : isAllMail(folder) ?
                        R.drawable.ic_folder_archive : isVirtualFlagged(folder) ? R.drawable.ic_folder_flagged :
                        isVirtualUnread(folder) ? R.drawable.ic_folder_unread : isVirtualWithAttachments(folder) ? R.drawable.ic_folder_attachments :
                        R.drawable.ic_folder;
    }

    /**
     * Receives the folder whose clean button was tapped.
     */
    public interface FolderCleanListener {
        public void onCleanRequested(MailBoxFolder folder);
    }
}
