/*
 * Adapts a list of mail messages for the shared MailThreadAdapter machinery, with four view modes
 * that differ in layout and in the base holder type they bind. In every mode a granted row gets a
 * folder label, and the avatar and plain modes also write the message snippet. A denied row
 * instead shows the protected-folder notice with the label hidden. The header matcher works on
 * message ids, the change observer is created with folder and message content types, and sender
 * fields come from each message's parsed From value.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;

import tormail.mail.ru.R;

public class MessageListAdapter extends MailThreadAdapter<MailMessage, MessageListAdapter.MessageViewHolder> {

    /**
     * Passed on every folder lookup in bindFolderLabel and held for the adapter's lifetime.
     */
    private final AccessCallBackHolder callBackHolder;

    public MessageListAdapter(Context context, ProgressListener progressListener, HeadersController headersController, AccessCallBackHolder callBackHolder) {
        super(context, progressListener, headersController);
        this.callBackHolder = callBackHolder;
    }

    @Override
    protected ItemMatcher createHeaderMatcher(@NotNull MailViewFragment.HeaderInfo info) {
        // Matches rows by the message id carried in the header info, so the header follows one
        // message rather than a whole thread.
        return new MailMessageIdMatcher(info.getMailMessageId());
    }

    @Override
    protected ResourceChangeObserver createObserver(HeadersController headersController) {
        // The observer is built with the headers controller and three MIME types: the folder
        // directory, the message directory and a single message item.
        return new ResourceChangeObserver(headersController, "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
                "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message",
                "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message");
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarViewMode() {
            @Override
            public void bindItem(View itemView, AvatarHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // Once the row is granted, the snippet and folder label are set after the base
                // binding so they replace whatever it left in the shared views.
                super.bindItem(itemView, holder, item, position);
                setSnippet(holder, item);
                bindFolderLabel(holder, item);
            }

            // Adds nothing; the message-specific fields are written in bindItem and
            // bindAccessDenied instead.
            @Override
            void bindItemExtras(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {

            }

            @Override
            public void bindAccessDenied(View itemView, AvatarHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // With access denied, the preview is replaced by the protected-folder notice and
                // the folder label is hidden; the same order is kept in every view mode so the
                // base binding cannot overwrite the notice.
                super.bindAccessDenied(itemView, holder, item, position);
                setProtectedFolderSnippet(holder);
                hideFolderLabel(holder);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_mail_list_item_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetAvatarMode() {
        return new SnippetAvatarViewMode() {
            @Override
            public void bindItem(View itemView, SnippetAvatarHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                // The snippet modes set no snippet here, only the folder label, unlike the avatar
                // and plain modes: the base binding has set it.
                super.bindItem(itemView, holder, item, position);
                bindFolderLabel(holder, item);
            }

            @Override
            void bindItemExtras(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {

            }

            @Override
            public void bindAccessDenied(View itemView, SnippetAvatarHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                setProtectedFolderSnippet(holder);
                hideFolderLabel(holder);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_mail_list_item_snippets_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        // Plain mode binds like the avatar mode, writing the snippet and then the folder label,
        // but over the basic ItemViewHolder and the plain layout.
        return new PlainViewMode() {
            @Override
            public void bindItem(View itemView, ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindItem(itemView, holder, item, position);
                setSnippet(holder, item);
                bindFolderLabel(holder, item);
            }

            @Override
            void bindItemExtras(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {

            }

            @Override
            public void bindAccessDenied(View itemView, ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                setProtectedFolderSnippet(holder);
                hideFolderLabel(holder);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_mail_list_item;
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        // Like the snippet-avatar mode, a granted row here gets only the folder label from this
        // class.
        return new SnippetViewMode() {
            @Override
            public void bindItem(View itemView, SnippetHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindItem(itemView, holder, item, position);
                bindFolderLabel(holder, item);
            }

            @Override
            void bindItemExtras(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {

            }

            @Override
            public void bindAccessDenied(View itemView, SnippetHolder<MessageViewHolder, MailMessage> holder, MailMessage item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                setProtectedFolderSnippet(holder);
                hideFolderLabel(holder);

            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_mail_list_item_snippets;
            }
        };
    }

    @Override
    String getItemSenderName(MailMessage item) {
        // The four getItem* overrides route to the public getSender* methods, so the base class
        // and outside callers read the same values.
        return getSenderName(item);
    }

    @Override
    String getItemSenderEmail(MailMessage item) {
        return getSenderEmail(item);
    }

    @Override
    List<String> getItemSenderEmails(MailMessage item) {
        return getSenderEmails(item);
    }

    @Override
    String getItemSenderAddrs(MailMessage item) {
        return getSenderAddrs(item);
    }

    /**
     * Dereferences getParsedFrom() without a null check, as the other sender getters do, so every
     * bound message needs a parsed From value.
     */
    public String getSenderAddrs(MailMessage item) {
        return item.getParsedFrom().getAddrsConcise(getContext());
    }

    public List<String> getSenderEmails(MailMessage item) {
        return item.getParsedFrom().getEmails();
    }

    public String getSenderEmail(MailMessage item) {
        return item.getParsedFrom().getEmail();
    }

    public String getSenderName(MailMessage item) {
        return item.getParsedFrom().getName();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden label takes no space in the row.
     */
    private void hideFolderLabel(ItemViewHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.folderView.setVisibility(View.GONE);
    }

    /**
     * Uses a fixed string resource and never reads the message's own snippet, so none of its text
     * reaches a denied row.
     */
    private void setProtectedFolderSnippet(ItemViewHolder<MessageViewHolder, MailMessage> holder) {
        holder.views.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
    }

    /**
     * Written on every bind, so a reused holder never keeps the previous message's text.
     */
    private void setSnippet(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
        holder.views.snippetView.setText(item.getSnippet());
    }

    /**
     * Shows the label only when the message's folder is not the one currently shown, the folder is
     * found and its plain name is non-empty; for example, while viewing folder 3, a message from
     * folder 7 with a name shows the label and a message from folder 3 hides it. The else branch
     * hides the view explicitly because holders are reused and may still carry an earlier row's
     * label.
     */
    private void bindFolderLabel(ItemViewHolder<MessageViewHolder, MailMessage> holder, MailMessage item) {
        MailBoxFolder folder = getAppDataManager().getFolder(callBackHolder, item.getFolderId());
        if (item.getFolderId() != getAppDataManager().getCurrentFolderId() && folder != null && !TextUtils.isEmpty(folder.getName())) {
            holder.views.folderView.setVisibility(View.VISIBLE);
            // The text shown comes from getName(context), while the emptiness test above used
            // getName().
            holder.views.folderView.setText(folder.getName(getContext()));
        } else {
            holder.views.folderView.setVisibility(View.GONE);
        }
    }

    /**
     * Factory hook behind createItemView; a subclass can override it to supply its own
     * MessageViewHolder.
     */
    protected MessageViewHolder newMessageHolder(ViewGroup parent) {
        return new MessageViewHolder(parent);
    }

    @Override
    protected MessageViewHolder createItemView(ViewGroup parent) {
        return newMessageHolder(parent);
    }

    /**
     * Every layout used by the four modes must contain the ids snippet and folder, or the later
     * setText and setVisibility calls fail on a null view.
     */
    public static class MessageViewHolder extends unnamed.ViewHolder {

        final TextView snippetView;
        final TextView folderView;

        public MessageViewHolder(View parent) {
            super(parent);
            snippetView = (TextView) parent.findViewById(R.id.snippet);
            folderView = (TextView) parent.findViewById(R.id.folder);
        }
    }
}
