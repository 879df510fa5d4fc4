/*
 * Message-list adapter for search results in which each row also shows the message's folder name
 * and a sender label. Each view mode the base class creates is overridden to call shared helpers:
 * showFolderName after the base binding, showSenderInfo for the address line and, in the avatar
 * modes, loadSenderAvatar. Folders are looked up through the application's DataManager with the
 * access callbacks given to the constructor.
 */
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
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "SearchMailMessagesAdapter")
public class SearchMailMessagesAdapter extends DataMessagesAdapter<MailMessage, SearchMailMessagesAdapter.FolderViewHolder> {

    /**
     * Taken from the application object, so the application context must be a MailApplication or
     * the constructor throws ClassCastException.
     */
    private DataManager dataManager;
    /**
     * Passed with every folder lookup in showFolderName.
     */
    private AccessCallBackHolder accessCallBacks;

    public SearchMailMessagesAdapter(Context context, ProgressListener progressListener,
                                     AccessCallBackHolder accessCallBacks, HeadersController headersController) {
        super(context, progressListener, headersController);
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        this.accessCallBacks = accessCallBacks;
    }

    @Override
    protected ResourceChangeObserver createObserver(HeadersController headerController) {
        // Unlike the regular adapter, only message content types are watched, not folder changes.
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
            public void bindItem(View convertView, SnippetAvatarHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem, int position) {
                // The folder name is set after the base binding so it is not overwritten.
                super.bindItem(convertView, holder, mailItem, position);
                showFolderName(holder, mailItem);
            }

            @Override
            public void loadAvatar(SnippetAvatarHolder<FolderViewHolder, MailMessage> item, MailMessage msg) {
                // The avatar comes from the parsed sender address, not the message author.
                loadSenderAvatar(item, msg);
            }

            @Override
            public void bindAddress(SnippetAvatarHolder<FolderViewHolder, MailMessage> item, MailMessage msg) {
                showSenderInfo(item, msg);
            }

            @Override
            public void bindAccessDenied(View convertView, SnippetAvatarHolder<FolderViewHolder, MailMessage> item, MailMessage mailItem, int position) {
                // Rows whose content is access-denied still show the folder name, added after the
                // base binding.
                super.bindAccessDenied(convertView, item, mailItem, position);
                showFolderName(item, mailItem);
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode() {
            @Override
            public void bindItem(View convertView, SnippetHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem, int position) {
                // Same ordering as the avatar modes: base binding first, then the folder name.
                super.bindItem(convertView, holder, mailItem, position);
                showFolderName(holder, mailItem);
            }

            @Override
            public void bindAddress(SnippetHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem) {
                showSenderInfo(holder, mailItem);
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainMode() {
            @Override
            public void bindItem(View convertView, ItemViewHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem, int position) {
                // Plain rows show the folder too; the plain and snippet modes override no avatar
                // hooks.
                super.bindItem(convertView, holder, mailItem, position);
                showFolderName(holder, mailItem);
            }

            @Override
            public void bindAddress(ItemViewHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem) {
                showSenderInfo(holder, mailItem);
            }
        };
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarMode() {
            @Override
            public void bindItem(View convertView, AvatarHolder<FolderViewHolder, MailMessage> holder, MailMessage mailItem, int position) {
                super.bindItem(convertView, holder, mailItem, position);
                showFolderName(holder, mailItem);
            }

            @Override
            public void loadAvatar(AvatarHolder<FolderViewHolder, MailMessage> item, MailMessage msg) {
                loadSenderAvatar(item, msg);
            }

            @Override
            public void bindAddress(AvatarHolder<FolderViewHolder, MailMessage> item, MailMessage msg) {
                showSenderInfo(item, msg);
            }

            @Override
            public void bindAccessDenied(View convertView, AvatarHolder<FolderViewHolder, MailMessage> item, MailMessage mailItem, int position) {
                // As in the snippet-avatar mode, access-denied rows keep the folder label.
                super.bindAccessDenied(convertView, item, mailItem, position);
                showFolderName(item, mailItem);
            }
        };
    }

    @Override
    protected FolderViewHolder createItemView(ViewGroup parent) {
        return createFolderViewHolder(parent);
    }

    /**
     * A separate hook so subclasses can return their own FolderViewHolder subtype; createItemView
     * only delegates here.
     */
    protected FolderViewHolder createFolderViewHolder(ViewGroup parent) {
        return new FolderViewHolder(parent);
    }

    private String getSenderLabel(MailMessage msg) {
        // Chooses the label by priority: the author text if non-empty, else the parsed sender as
        // Name <email> when it has a name, else the bare email. For example, an empty author and a
        // sender named Ann gives Ann followed by the email in angle brackets.
        return !TextUtils.isEmpty(msg.getAuthor()) ?
                msg.getAuthor() :
                !TextUtils.isEmpty(msg.getParsedFrom().getName()) ?
                        msg.getParsedFrom().getName() + " <" + msg.getParsedFrom().getEmail() + ">" :
                        msg.getParsedFrom().getEmail();
    }

    private void showFolderName(ItemViewHolder<FolderViewHolder, MailMessage> holder, MailMessage msg) {
        MailBoxFolder folder = dataManager.getFolder(accessCallBacks, msg.getFolderId());
        // The emptiness check uses the raw name, while the shown text comes from the context-aware
        // getName. A missing folder or empty name hides the view with GONE so it takes no space.
        if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            holder.views.folderView.setVisibility(View.VISIBLE);
            holder.views.folderView.setText(folder.getName(getContext()));
        } else {
            holder.views.folderView.setVisibility(View.GONE);
        }
    }

    private void showSenderInfo(ItemViewHolder<FolderViewHolder, MailMessage> holder, MailMessage msg) {
        final String label = getSenderLabel(msg);
        holder.views.senderView.setText(label);
    }

    private void loadSenderAvatar(AvatarHolder<FolderViewHolder, MailMessage> item, MailMessage msg) {
        // Loads into the holder's avatar view, keyed on the sender's email and display name.
        getImageLoaderWrapper().loadAvatar(item.avatarView, msg.getParsedFrom().getEmail(), msg.getParsedFrom().getName(), getContext(), null);
    }

    public static class FolderViewHolder extends ViewHolder {
        /**
         * Extra label for the folder name, looked up once from R.id.folder when the row is built.
         */
        final TextView folderView;

        public FolderViewHolder(View view) {
            super(view);
            folderView = (TextView) view.findViewById(R.id.folder);
        }
    }
}
