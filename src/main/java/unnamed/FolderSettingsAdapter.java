/*
 * Shows folders in a settings list. Each row has an icon, indented for subfolders, the folder
 * name, and edit and delete buttons that appear only for user folders. Both buttons use listeners
 * supplied by the caller and carry their folder as the view tag, so one listener can serve every
 * row. setFolders replaces the list by reference without notifying, so the caller must call
 * notifyDataSetChanged. Each row caches its child views in a view holder stored as the row's plain
 * tag, and its position is kept under a separate tag key.
 */
package unnamed;

import static ru.pelraro.mailbox.content.MailBoxFolder.isAllMail;
import static ru.pelraro.mailbox.content.MailBoxFolder.isDraft;
import static ru.pelraro.mailbox.content.MailBoxFolder.isIncoming;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSent;
import static ru.pelraro.mailbox.content.MailBoxFolder.isSpam;
import static ru.pelraro.mailbox.content.MailBoxFolder.isTrash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

import tormail.mail.ru.R;

public class FolderSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final View.OnClickListener editListener;
    private final View.OnClickListener deleteListener;
    /**
     * Starts as an empty list; setFolders swaps in the caller's list without copying it.
     */
    private List<MailBoxFolder> folders;


    public FolderSettingsAdapter(Context context, View.OnClickListener editListener, View.OnClickListener deleteListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        folders = new ArrayList<>();
        this.editListener = editListener;
        this.deleteListener = deleteListener;
    }

    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = folders;
    }

    public List<MailBoxFolder> getFolders() {
        return folders;
    }
    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The folder id, not the position, serves as the item id.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MailBoxFolder folder = getFolder(position);
        // The view holder is created only with a fresh row; a recycled row already carries one in
        // its plain tag.
        if (folder != null) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.folder_settings_list_item, null);
                convertView.setTag(new FolderSettingsViewHolder((ImageView) convertView.findViewById(R.id.left_icon),
                        (TextView)convertView.findViewById(R.id.text), convertView.findViewById(R.id.edit),
                        convertView.findViewById(R.id.delete)));
            }
            final FolderSettingsViewHolder holder = (FolderSettingsViewHolder)convertView.getTag();
            bindFolderRow(folder, holder, position);
        }
        // The position is stored under the folder_list key, separate from the plain tag that holds
        // the view holder, so both can sit on the same view.
        convertView.setTag(R.id.folder_list, position);
        return convertView;
    }


    protected void bindFolderRow(MailBoxFolder folder, FolderSettingsViewHolder holder, int position) {
        // The else branch resets the padding because a recycled row may previously have shown a
        // subfolder.
        if (folder.isSubFolder()) {
            holder.icon.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding),0,0,0);
        } else {
            holder.icon.setPadding(0, 0, 0, 0);
        }
        holder.icon.setImageResource(getFolderIcon(folder));
        holder.title.setText(folder.getName(context));
        final View editButton = holder.editButton;
        // Edit and delete follow the same visibility rule. Tagging each button with its folder
        // lets the shared listener find the tapped folder through getTag.
        editButton.setVisibility(isUserFolder(folder) ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(editListener);
        editButton.setTag(folder);
        final View deleteButton = holder.deleteButton;
        deleteButton.setVisibility(isUserFolder(folder) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(deleteListener);
        deleteButton.setTag(folder);
    }


    protected int getFolderIcon(MailBoxFolder folder) {
        // The order matters: a restricted folder gets the lock icon ahead of every system type,
        // and a folder that matches no check gets the plain dark icon.
        return  folder.isAccessRestricted() ? R.drawable.ic_folder_lock_dark : isIncoming(folder) ? R.drawable.ic_folder_inbox_dark :
                isSpam(folder) ? R.drawable.ic_folder_spam_dark : isSent(folder) ? R.drawable.ic_folder_sent_dark : isDraft(folder) ?
                        R.drawable.ic_folder_drafts_dark : isTrash(folder) ? R.drawable.ic_folder_trash_dark : isAllMail(folder) ?
                        R.drawable.ic_folder_archive_dark : R.drawable.ic_folder_dark;
    }

    /**
     * Holds a row's child views so that rebinding a recycled row does not repeat findViewById.
     */
    static class FolderSettingsViewHolder {
        private ImageView icon;
        private TextView title;
        private View editButton;
        private View deleteButton;

        public FolderSettingsViewHolder(ImageView icon, TextView title, View editButton, View deleteButton) {
            this.icon = icon;
            this.title = title;
            this.editButton = editButton;
            this.deleteButton = deleteButton;
        }
    }

    // built-in folders and folders with subfolders can be neither edited nor deleted
    private boolean isUserFolder(MailBoxFolder folder) {
        // hasSubfolders scans the whole list on each call, so binding all n rows can take up to n
        // squared comparisons.
        return folder.getId() != MailBoxFolder.FOLDER_ID_INBOX
                && folder.getId() != MailBoxFolder.FOLDER_ID_SENT
                && folder.getId() != MailBoxFolder.FOLDER_ID_DRAFTS
                && folder.getId() != MailBoxFolder.FOLDER_ID_SPAM
                && folder.getId() != MailBoxFolder.FOLDER_ID_TRASH
                && folder.getId() != MailBoxFolder.FOLDER_ID_ARCHIVE
                && !folder.isAccessRestricted()
                && !hasSubfolders(folder.getId());
    }

    /**
     * For example, with folder A (id 3) and folder B (parent 3), hasSubfolders(3) returns true at
     * B and stops scanning. An id with no children returns false after a full pass.
     */
    private boolean hasSubfolders(long folderId) {
        boolean result = false;
        for(MailBoxFolder item : folders) {
            if(item.getParentId() == folderId) {
                result = true;
                break;
            }
        }
        return result;
    }
}
