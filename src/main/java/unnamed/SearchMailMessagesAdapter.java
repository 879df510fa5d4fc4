package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

/**
 * Search results adapter: rows come from many folders, so each mode also shows the source folder
 * name and a sender label.
 */
@LogConfig(logLevel = Level.D, logTag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends DataMessagesAdapter<MailMessage, SearchMailMessagesAdapter.FolderViewHolder> {

    private DataManager dataManager;
    private AccessCallBackHolder accessCallBacks;

    public SearchMailMessagesAdapter(Context context, ProgressListener progressListener,
                                     AccessCallBackHolder accessCallBacks, HeadersController headersController) {
        super(context, progressListener, headersController);
        // The context's application must be MailApplication, or this cast throws.
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        this.accessCallBacks = accessCallBacks;
    }

    @Override
    protected ResourceChangeObserver createObserver(HeadersController headerController) {
        // Unlike the regular list, folder changes are not observed, so a folder rename does not
        // refresh rows already shown.
        return new ResourceChangeObserver(headerController,
                "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message",
                "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message");
    }

    @Override
    protected ItemMatcher<MailMessage> createHeaderMatcher(@NotNull MailViewFragment.HeaderInfo<?> headerInfo) {
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }

    @Override
    protected ViewMode<?> createSnippetAvatarMode() {
        return new SnippetAvatarMode() {
            @Override
            void bindItem(View convertView, ItemViewHolder holder, MailItem mailItem, int position) {
                // Binding goes through bindAccessDenied so the override below adds the folder name
                // after the base binding.
                bindAccessDenied(convertView, (SnippetAvatarItem) holder, (MailMessage) mailItem, position);
            }

            @Override
            void bindDate(SnippetAvatarItem item, MailMessage msg) {
                // In this mode the date slot is used to load the sender avatar instead.
                onReplyClick(item, msg);
            }

            @Override
            public void bindAddress(SnippetAvatarItem item, MailMessage msg) {
                showSenderInfo(item, msg);
            }

            @Override
            public void bindAccessDenied(View convertView, SnippetAvatarItem item, MailMessage mailItem, int position) {
                // The base binding runs first; showFolderName then sets folder visibility last so
                // it is not overwritten.
                super.bindAccessDenied(convertView, item, mailItem, position);
                showFolderName(item, mailItem);
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode() {
            @Override
            void bindItem(View convertView, ItemViewHolder holder, MailItem mailItem, int position) {
                bindSnippet(convertView, (SnippetItem) holder, (MailMessage) mailItem, position);
            }

            @Override
            void bindAddress(ItemViewHolder holder, MailItem mailItem) {
                showSenderInfo((SnippetItem) holder, (MailMessage) mailItem);
            }

            void showSenderInfo(SnippetItem holder, MailMessage msg) {
                SearchMailMessagesAdapter.this.showSenderInfo(holder, msg);
            }

            @Override
            void bindSnippet(View convertView, SnippetItem item, MailMessage message, int position) {
                // Same ordering as the avatar modes: base snippet binding first, then the folder
                // name.
                super.bindSnippet(convertView, item, message, position);
                showFolderName(item, message);
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainMode() {
            @Override
            void bindItem(View convertView, ItemViewHolder holder, MailItem mailItem, int position) {
                showFolderName(convertView, holder,  (MailMessage) mailItem, position);
            }

            @Override
            void bindAddress(ItemViewHolder holder, MailItem mailItem) {
                showSenderInfo(holder, (MailMessage) mailItem);
            }

            void showSenderInfo(ItemViewHolder holder, MailMessage msg) {
                SearchMailMessagesAdapter.this.showSenderInfo(holder, msg);
            }

            void showFolderName(View convertView,
                                ItemViewHolder<FolderViewHolder, MailMessage> holder,
                                MailMessage mailItem, int position) {
                // Calls PlainMode's own bindItem, since bindItem here is overridden to route into
                // this method.
                super.bindItem(convertView, holder, mailItem, position);
                SearchMailMessagesAdapter.this.showFolderName(holder, mailItem);
            }
        };
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarMode() {
            @Override
            void bindItem(View convertView, ItemViewHolder holder, MailItem mailItem, int position) {
                bindAccessDenied(convertView, (AvatarItem) holder, (MailMessage) mailItem, position);
            }

            @Override
            void bindDate(AvatarItem item, MailMessage msg) {
                onReplyClick(item, msg);
            }

            @Override
            public void bindAddress(AvatarItem item, MailMessage msg) {
                showSenderInfo(item, msg);
            }

            @Override
            public void bindAccessDenied(View convertView, AvatarItem item, MailMessage mailItem, int position) {
                super.bindAccessDenied(convertView, item, mailItem, position);
                showFolderName(item, mailItem);
            }
        };
    }

    @Override
    protected FolderViewHolder createItemView(ViewGroup parent) {
        return createFolderViewHolder(parent);
    }

    protected FolderViewHolder createFolderViewHolder(ViewGroup parent) {
        return new FolderViewHolder(parent);
    }

    private String getSenderLabel(MailMessage msg) {
        // Prefers the author; otherwise "Name <email>" when a parsed name exists, and the bare
        // email when it does not.
        return !TextUtils.isEmpty(msg.getAuthor()) ?
                msg.getAuthor() :
                !TextUtils.isEmpty(msg.getParsedFrom().getName()) ?
                        msg.getParsedFrom().getName() + " <" + msg.getParsedFrom().getEmail() + ">" :
                        msg.getParsedFrom().getEmail();
    }

    private void showFolderName(ItemViewHolder<FolderViewHolder, MailMessage> holder, MailMessage msg) {
        // The folder is looked up per row on each bind; no folder or an empty name hides the
        // folder view.
        MailBoxFolder folder = dataManager.getFolder(accessCallBacks, msg.getFolderId());
        if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            holder.viewHolder.folderView.setVisibility(View.VISIBLE);
            // The text comes from getName(Context), while the emptiness check uses the plain
            // getName().
            holder.viewHolder.folderView.setText(folder.getName(getContext()));
        } else {
            holder.viewHolder.folderView.setVisibility(View.GONE);
        }
    }

    private void showSenderInfo(ItemViewHolder holder, MailMessage msg) {
        final String label = getSenderLabel(msg);
        holder.viewHolder.senderView.setText(label);
    }

    private void onReplyClick(AvatarItem item, MailMessage msg) {
        // Loads the avatar from the parsed sender email and name; the final argument is passed as
        // null.
        getImageLoaderWrapper().loadAvatar(item.avatarView, msg.getParsedFrom().getEmail(), msg.getParsedFrom().getName(), getContext(), null);
    }

    public static class FolderViewHolder extends ViewHolder {
        final TextView folderView;

        public FolderViewHolder(View view) {
            super(view);
            // The row layout must contain R.id.folder, or folderView is null and showFolderName
            // fails.
            folderView = (TextView) view.findViewById(R.id.folder);
        }
    }
}
