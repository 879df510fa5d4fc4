/*
 * Lists mail folders through the MailFoldersAdapter base with the folder_move_list_item layout,
 * using dark icon variants for each folder kind. Rows whose folder id is in an exclusion list are
 * disabled. The id list is copied at construction, so later changes to the caller's list have no
 * effect, and a null list excludes nothing.
 */
package unnamed;

import static ru.pelraro.mailbox.content.MailBoxFolder.isAllMail;
import static ru.pelraro.mailbox.content.MailBoxFolder.isDraft;
import static ru.pelraro.mailbox.content.MailBoxFolder.isIncoming;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSent;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSpam;
import static ru.pelraro.mailbox.content.MailBoxFolder.isTrash;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

import tormail.mail.ru.R;

public class ExcludedFoldersAdapter extends MailFoldersAdapter{

    private final List<Long> excludedIds = new ArrayList<>();

    public ExcludedFoldersAdapter(Context context, List<Long> excludedIds, FolderListListener listener) {
        super(context, listener, R.layout.folder_move_list_item);
        if(excludedIds != null) {
            this.excludedIds.addAll(excludedIds);
        }
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View view, int position) {
        super.bindFolder(folder, view, position);
        // Disabling the view keeps its look in line with isEnabled, which the list uses to decide
        // whether the row can be clicked.
        view.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // contains compares boxed Long values by equals, so the primitive id is autoboxed. For
        // example, with exclusions [5, 7], folder 7 is disabled and folder 6 stays enabled.
        final long currentId = getFolder(position).getId();
        return !excludedIds.contains(currentId);
    }

    @Override
    protected int getIconRes(MailBoxFolder folder) {
        // The checks run in order, so a restricted folder gets the lock icon even if it is also
        // the inbox. A folder that matches no check gets the plain dark folder icon.
        return  folder.isAccessRestricted() ? R.drawable.ic_folder_lock_dark : isIncoming(folder) ? R.drawable.ic_folder_inbox_dark :
                isSpam(folder) ? R.drawable.ic_folder_spam_dark : isSent(folder) ? R.drawable.ic_folder_sent_dark : isDraft(folder) ?
                        R.drawable.ic_folder_drafts_dark : isTrash(folder) ? R.drawable.ic_folder_trash_dark : isAllMail(folder) ?
                        R.drawable.ic_folder_archive_dark : R.drawable.ic_folder_dark;
    }
}
