/*
 * Supplies a one-row RecyclerView adapter for a thread header: the subject, an unread toggle, a
 * flag toggle and an overflow button. setThread and setEnabled store new state and rebind through
 * notifyDataSetChanged, and bindHeader copies the thread's flagged, unread and subject values into
 * the holder. Click listeners are read only when a HeaderViewHolder is constructed, so they must
 * be set before the RecyclerView creates the row; setting them later does not reach an existing
 * holder.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.uikit.view.CheckableImageView;

import tormail.mail.ru.R;

public class ThreadHeaderAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private MailThreadRepresentation thread;
    private Context context;
    /**
     * Starts true; when false, bindHeader disables all three buttons while still setting their
     * checked state.
     */
    private boolean enabled = true;
    private View.OnClickListener unreadClickListener;
    private View.OnClickListener flagClickListener;
    private View.OnClickListener overflowClickListener;

    public ThreadHeaderAdapter(Context context, MailThreadRepresentation thread) {
        this.context = context;
        this.thread = thread;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replacing the thread rebinds the single row; the thread must be non-null by the time
     * bindHeader runs, since it is dereferenced directly.
     */
    public void setThread(MailThreadRepresentation thread) {
        this.thread = thread;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Takes effect only for holders created after this call, because the holder copies the
     * listener in its constructor.
     */
    public void setUnreadClickListener(View.OnClickListener unreadClickListener) {
        this.unreadClickListener = unreadClickListener;
    }

    public void setFlagClickListener(View.OnClickListener flagClickListener) {
        this.flagClickListener = flagClickListener;
    }

    public void setOverflowClickListener(View.OnClickListener overflowClickListener) {
        this.overflowClickListener = overflowClickListener;
    }

    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return new HeaderViewHolder((ViewGroup) inflater.inflate(R.layout.thread_mail_list_header, parent, false));
    }

    public MailThreadRepresentation getThread() {
        return thread;
    }

    public void bindHeader(HeaderViewHolder holder, int position) {
        holder.flagView.setChecked(thread.isFlagged());
        holder.unreadView.setChecked(thread.isUnread());
        final String subject;
        // TextUtils.isEmpty treats null and an empty string alike, so a thread with no subject
        // shows the localized empty-subject string.
        if (TextUtils.isEmpty(thread.getSubject())) {
            subject = context.getString(R.string.mailbox_mailmessage_empty_subject);
        } else {
            subject = thread.getSubject();
        }
        holder.subjectView.setText(subject);
        holder.flagView.setEnabled(enabled);
        holder.unreadView.setEnabled(enabled);
        holder.overflowView.setEnabled(enabled);
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, the header, and bindHeader ignores the position it is given.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHeaderViewHolder(parent, viewType);
    }

    /**
     * Inner rather than static because its constructor reads the adapter's context and the three
     * click listeners.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements OnPositionListener {

        private final CheckableImageView unreadView;
        private final CheckableImageView flagView;
        private final CheckableImageView overflowView;
        private final TextView subjectView;
        /**
         * Hold the last values delivered through the OnPositionListener callbacks.
         */
        private int swipeState;
        private int swipeOffset;

        public HeaderViewHolder(ViewGroup parent) {
            super(parent);
            unreadView = (CheckableImageView) parent.findViewById(R.id.thread_header_unread);
            // Unread and flag icons come from MailViewFragment factories and are set once per
            // holder, not on each bind.
            unreadView.setImageDrawable(MailViewFragment.createUnreadIcon(context.getResources()));
            unreadView.setOnClickListener(unreadClickListener);
            flagView = (CheckableImageView) parent.findViewById(R.id.thread_header_flag);
            flagView.setOnClickListener(flagClickListener);
            flagView.setImageDrawable(MailViewFragment.createFlagIcon(context.getResources()));
            overflowView = (CheckableImageView) parent.findViewById(R.id.thread_header_overflow);
            overflowView.setOnClickListener(overflowClickListener);
            subjectView = (TextView) parent.findViewById(R.id.thread_header_subject);
        }

        @Override
        public void onPositionSelected(int position) {
            this.swipeState = position;
        }

        @Override
        public void onPositionChanged(int offset) {
            this.swipeOffset = offset;
        }
    }
}
