/*
 * Filters thread items before they reach the base adapter and routes the sender line of each view
 * mode through one binder. Each of the four mode classes calls its parent's bindItem and then an
 * empty bindItemExtras hook. Each also sends bindAddress to bindSender, which writes the address
 * returned by getItemSenderAddrs.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailThreadItem;

/**
 * Narrows the item type to thread items and gives its subclasses the four view modes, each with a
 * hook for the per-item extras and the sender taken from getItemSender*.
 */
public abstract class MailThreadAdapter<V extends MailThreadItem<?>, T extends ViewHolder> extends DataMessagesAdapter<V, T> {

    public MailThreadAdapter(Context context, ProgressListener progressListener, HeadersController dataSource) {
        super(context, progressListener, dataSource);
    }

    /**
     * Only the items that isItemVisible accepts are shown.
     */
    @Override
    public void setItems(List<V> items) {
        // A fresh list is built, so the caller's list is not changed; with the default
        // isItemVisible, every item is kept.
        List<V> visible = new ArrayList<V>(items.size());
        for (V item : items) {
            if (isItemVisible(item)) {
                visible.add(item);
            }
        }
        super.setItems(visible);
    }

    protected boolean isItemVisible(V item) {
        return true;
    }

    /**
     * These package-private getters default to the base adapter's sender lookups; bindSender reads
     * only getItemSenderAddrs.
     */
    String getItemSenderName(V item) {
        return getSenderName(item);
    }

    String getItemSenderEmail(V item) {
        return getSenderEmail(item);
    }

    List<String> getItemSenderEmails(V item) {
        return getSenderEmails(item);
    }

    String getItemSenderAddrs(V item) {
        return getSenderAddress(item);
    }

    void bindSender(ItemViewHolder<T, V> holder, V item) {
        String address = getItemSenderAddrs(item);
        // Horizontal scrolling keeps the address on one unwrapped line.
        holder.views.senderView.setHorizontallyScrolling(true);
        // Text is set only when it differs, which skips a redundant setText and the relayout it
        // would request when a row is rebound to the same item.
        if (!holder.views.senderView.getText().toString().equals(address)) {
            holder.views.senderView.setText(address);
        }
    }

    public abstract class PlainViewMode extends PlainMode {
        @Override
        public void bindItem(View itemView, ItemViewHolder<T, V> holder, V item, int position) {
            super.bindItem(itemView, holder, item, position);
            // Extras bind after the parent's bindItem, so they can override what it set.
            bindItemExtras(holder, item);
        }

        @Override
        public void bindAddress(ItemViewHolder<T, V> holder, V item) {
            bindSender(holder, item);
        }

        /**
         * Empty by default; subclasses fill in per-item extras.
         */
        void bindItemExtras(ItemViewHolder<T, V> holder, V item) {
        }
    }

    public abstract class SnippetViewMode extends SnippetMode {
        @Override
        public void bindItem(View itemView, SnippetHolder<T, V> holder, V item, int position) {
            super.bindItem(itemView, holder, item, position);
            bindItemExtras(holder, item);
        }

        @Override
        public void bindAddress(SnippetHolder<T, V> holder, V item) {
            bindSender(holder, item);
        }

        void bindItemExtras(ItemViewHolder<T, V> holder, V item) {
        }
    }

    public abstract class AvatarViewMode extends AvatarMode {
        @Override
        public void bindItem(View itemView, AvatarHolder<T, V> holder, V item, int position) {
            super.bindItem(itemView, holder, item, position);
            bindItemExtras(holder, item);
        }

        @Override
        public void bindAddress(AvatarHolder<T, V> holder, V item) {
            bindSender(holder, item);
        }

        void bindItemExtras(ItemViewHolder<T, V> holder, V item) {
        }
    }

    public abstract class SnippetAvatarViewMode extends SnippetAvatarMode {
        @Override
        public void bindItem(View itemView, SnippetAvatarHolder<T, V> holder, V item, int position) {
            super.bindItem(itemView, holder, item, position);
            bindItemExtras(holder, item);
        }

        @Override
        public void bindAddress(SnippetAvatarHolder<T, V> holder, V item) {
            bindSender(holder, item);
        }

        void bindItemExtras(ItemViewHolder<T, V> holder, V item) {
        }
    }
}
