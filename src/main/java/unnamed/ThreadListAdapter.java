/*
 * Adapts a list of mail thread representations for MailThreadAdapter, adding a message counter to
 * each row. It provides four view modes that differ in layout and base holder type, and the
 * counter is bound on both paths: after the adapter-level bindItem for granted rows and after each
 * mode's bindAccessDenied for denied ones. Rows are matched by thread id, and the observer is
 * created with folder and thread-representation content types. Row visibility passes through
 * isRepresentationVisible, which accepts every item here and can be overridden.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.MailThreadIdMatcher;

import tormail.mail.ru.R;

public class ThreadListAdapter extends MailThreadAdapter<MailThreadRepresentation, ThreadListAdapter.CounterViewHolder> {

    public ThreadListAdapter(Context context, ProgressListener progressListener, HeadersController headersController) {
        super(context, progressListener, headersController);
    }

    @Override
    protected ItemMatcher createHeaderMatcher(@NotNull MailViewFragment.HeaderInfo info) {
        // Matches by the header info's thread id, so the header follows a whole thread.
        return new MailThreadIdMatcher(info.getThreadId());
    }

    @Override
    protected ResourceChangeObserver createObserver(HeadersController headersController) {
        // Observed types are the folder directory plus the thread-representation directory and
        // single item.
        return new ResourceChangeObserver(headersController, "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
                "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_thread_representation");
    }

    @Override
    protected ViewMode<?> createAvatarMode() {
        return new AvatarViewMode() {
            @Override
            public void bindAccessDenied(View itemView, AvatarHolder<CounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                // The counter is bound after the base binding, here and in bindItem below.
                super.bindAccessDenied(itemView, holder, item, position);
                bindCounter(holder, item);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_list_item_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetAvatarMode() {
        return new SnippetAvatarViewMode() {
            @Override
            public void bindAccessDenied(View itemView, SnippetAvatarHolder<CounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                bindCounter(holder, item);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_list_item_snippets_avatars;
            }
        };
    }

    @Override
    protected ViewMode<?> createPlainMode() {
        return new PlainViewMode() {
            @Override
            public void bindAccessDenied(View itemView, ItemViewHolder<CounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                bindCounter(holder, item);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_list_item;
            }
        };
    }

    @Override
    protected ViewMode<?> createSnippetMode() {
        return new SnippetViewMode() {
            @Override
            public void bindAccessDenied(View itemView, SnippetHolder<CounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item, int position) {
                super.bindAccessDenied(itemView, holder, item, position);
                bindCounter(holder, item);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.thread_list_item_snippets;
            }
        };
    }

    @Override
    protected <H extends ItemViewHolder<CounterViewHolder, MailThreadRepresentation>> void bindItem(View convertView, H holder, MailThreadRepresentation item, int position, ViewMode<H> mode) {
        super.bindItem(convertView, holder, item, position, mode);
        bindCounter(holder, item);
    }

    /**
     * Shows the count only for threads with more than one message and caps the text at "999+": 42
     * gives "42", 1500 gives "999+", and 1 or 0 hides it. Each branch sets both visibility and min
     * width, so a reused holder never keeps the other branch's state.
     */
    private void bindCounter(ItemViewHolder<CounterViewHolder, MailThreadRepresentation> holder, MailThreadRepresentation item) {
        int actualMessagesCount = item.getMailThread().getActualMessagesCount();
        if (actualMessagesCount > 1) {
            // A min width of 0 lets the view shrink to fit its text.
            holder.views.counterView.setMinWidth(0);
            holder.views.counterView.setVisibility(View.VISIBLE);
            final String counter;
            if (actualMessagesCount > 999) {
                counter = "999+";
            } else {
                counter = String.valueOf(actualMessagesCount);
            }
            holder.views.counterView.setText(counter);
        } else {
            // INVISIBLE keeps the view in layout, and its min width comes from a dimension
            // resource, so rows without a counter still reserve that width.
            holder.views.counterView.setMinWidth(getContext().getResources().getDimensionPixelSize(R.dimen.thread_counter_invisible_min_width));
            holder.views.counterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts every representation; a subclass can override it to filter what isItemVisible
     * reports.
     */
    protected boolean isRepresentationVisible(MailThreadRepresentation representation) {
        return true;
    }

    /**
     * Factory hook behind createItemView for subclasses that supply their own CounterViewHolder.
     */
    protected CounterViewHolder newCounterHolder(ViewGroup parent) {
        return new CounterViewHolder(parent);
    }

    @Override
    protected CounterViewHolder createItemView(ViewGroup parent) {
        return newCounterHolder(parent);
    }

    @Override
    protected boolean isItemVisible(MailThreadRepresentation item) {
        return isRepresentationVisible(item);
    }

    /**
     * Each thread layout must contain the id counter, or bindCounter fails on a null view.
     */
    public static class CounterViewHolder extends unnamed.ViewHolder {
        final TextView counterView;

        public CounterViewHolder(View parent) {
            super(parent);
            counterView = (TextView) parent.findViewById(R.id.counter);
        }
    }
}
