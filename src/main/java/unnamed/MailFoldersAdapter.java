/*
 * Lists mailbox folders for a ListView and reports data changes to a FolderListListener. On
 * construction it registers a ResourceObserver with the CommonDataManager for account, folder and
 * message content types. Any change or invalidation calls the listener, and the observer stays
 * registered until unregister is called. The folders themselves arrive through setFolders. Each
 * row is inflated from the given layout and bound by bindFolder, which also tags it with the
 * folder and a string naming its kind, while subclasses choose the icon.
 */
package unnamed;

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
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.V, logTag = "MailFoldersAdapter")
public abstract class MailFoldersAdapter extends BaseAdapter {

    private final CommonDataManager dataManager;
    private final Context context;
    private final LayoutInflater inflater;
    private int itemLayout;
    private final FolderListListener listener;
    private final ResourceObserver folderObserver = new ResourceObserver("vnd.android.cursor.item/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.folder",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message") {

        @Override
        public void onChanged() {
            super.onChanged();
            MailFoldersAdapter.this.notifyListener();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidation is handled as a change, so it also reaches the listener.
            onChanged();
        }
    };
    private List<MailBoxFolder> folders;
    private ImageView iconView;
    private TextView titleView;

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    public MailFoldersAdapter(Context context, FolderListListener listener, int itemLayout) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        dataManager = CommonDataManager.from(this.context);
        dataManager.registerObserver(folderObserver);
        folders = new ArrayList<MailBoxFolder>();
        this.listener = listener;
        this.itemLayout = itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MailBoxFolder item = getFolder(position);
        if (item != null) {
            if (view == null) {
                // A recycled convertView is reused; a new row is inflated without a parent.
                view = inflater.inflate(itemLayout, null);
            }
            bindFolder(item, view, position);
        }
        // The position is stored under its own key, apart from the folder kept as the view's
        // default tag.
        view.setTag(R.id.folder_list, position);
        return view;
    }

    protected void bindFolder(MailBoxFolder item, View view, final int position) {
        view.setTag(item);
        setFolderTag(item, view);
        // iconView and titleView are fields, so they hold the views of the most recently bound
        // row; getTitleView returns that row's title.
        iconView = (ImageView) view.findViewById(R.id.left_icon);
        if (item.isSubFolder()) {
            // Subfolders are indented by left padding from a dimension resource; other folders are
            // reset to zero so a reused row loses an earlier indent.
            iconView.setPadding((int) context.getResources().getDimension(R.dimen.subfolder_padding), 0, 0, 0);
        } else {
            iconView.setPadding(0,0,0,0);
        }
        iconView.setImageResource(getIconRes(item));
        titleView = (TextView) view.findViewById(R.id.text);
        titleView.setText(item.getName(getContext()));
    }

    public Context getContext() {
        return context;
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public void unregister() {
        // Stops change delivery to this adapter's listener; the adapter keeps its folders.
        dataManager.unregisterObserver(folderObserver);
    }

    public void notifyListener() {
        listener.onDataChanged();
    }

    public void setFolders(List<MailBoxFolder> folders) {
        // The list is kept as given, and the whole list is redrawn.
        this.folders = folders;
        notifyDataSetChanged();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public static interface FolderListListener {

        void onDataChanged();
    }

    public MailBoxFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions beyond the list give -1 instead of throwing.
        return position < folders.size() ? getFolder(position).getId() : -1;
    }

    protected void setFolderTag(MailBoxFolder item, View view) {
        // Checks run in order and the first match sets the tag; a folder matching none is tagged
        // as a usual folder.
        if (MailBoxFolder.isIncoming(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        } else if (MailBoxFolder.isDraft(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        } else if (MailBoxFolder.isSent(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        } else if (MailBoxFolder.isSpam(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        } else if (MailBoxFolder.isTrash(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        } else if (MailBoxFolder.isAllMail(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
        } else if (MailBoxFolder.isVirtualFlagged(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
        } else if (MailBoxFolder.isVirtualUnread(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
        } else if (MailBoxFolder.isVirtualWithAttachments(item)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_with_attachments_folder));
        }
        else {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
        }
    }

    protected abstract int getIconRes(MailBoxFolder item);
}
