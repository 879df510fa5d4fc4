/*
 * Adds a delete button to each item of the attachment list adapter. inflateItemView appends a
 * close-button layout to the base item view, and newHolder returns a DeleteHolder that builds the
 * button's icon and routes its clicks to OnDeleteListener. Every bind path ends in
 * bindHolder(DeleteHolder, int). That method runs the base binding and then stores the item as the
 * button's tag, so a click always reports the entry currently shown in that row. Ids come from the
 * entry's hashCode with stable ids on, which lets RecyclerView keep items matched across changes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "AccountsAdapter", logLevel = Level.W)
public class AttachmentDeleteAdapter extends AttachItemsAdapter {

    private final OnDeleteListener listener;
    private final int expandTapArea;

    public AttachmentDeleteAdapter(Context context, List<MailAttacheEntry> data, OnDeleteListener listener) {
        super(context, data);
        // Stable ids have to be set before the adapter gets an observer; RecyclerView throws if
        // they change while observed, which is why this runs in the constructor.
        setHasStableIds(true);
        this.listener = listener;
        expandTapArea = context.getResources().getDimensionPixelSize(R.dimen.attach_delete_expand_tap_area);
    }

    @Override
    public long getItemId(int position) {
        // Entries whose hashCode values are equal get the same id.
        return ((MailAttacheEntry) getItem(position)).hashCode();
    }

    @Override
    protected ViewGroup inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup view = super.inflateItemView(inflater, parent);
        // Passing the item view as the root attaches the close button as its last child; inflate
        // then returns that root, so the result is not needed.
        inflater.inflate(R.layout.attach_item_close_button, view);
        return view;
    }

    @Override
    protected AttachmentViewBinder.AttachmentHolder newHolder(View view) {
        return createDeleteHolder(view);
    }

    protected DeleteHolder createDeleteHolder(View view) {
        return new DeleteHolder(view, listener, inflater.getContext());
    }

    /**
     * Both overridden bind entry points cast to DeleteHolder and land here; the cast holds for
     * holders this adapter creates, because newHolder always builds a DeleteHolder.
     */
    public void bindHolder(DeleteHolder holder, int position) {
        super.bindHolder(holder, position);
        bindDeleteButton(holder, getItem(position));
    }

    @Override
    public void bindHolder(AttachmentViewBinder.AttachmentHolder holder, int position) {
        bindHolder((DeleteHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((DeleteHolder) viewHolder, position);
    }

    private void bindDeleteButton(DeleteHolder holder, AttachInformation information) {
        // The touch area is expanded on every bind, so a recycled button gets the larger target
        // again.
        TouchAreaExpander.expandTouchArea(holder.deleteButton, expandTapArea);
        // The tag is what onClick reads; it is set on each bind so a recycled button never reports
        // the entry it showed before.
        holder.deleteButton.setTag(information);
    }

    public interface OnDeleteListener {
        void onDelete(MailAttacheEntry info);
    }

    public static class DeleteHolder extends AttachmentViewBinder.AttachmentHolder implements View.OnClickListener {

        private final OnDeleteListener listener;
        private final ImageButton deleteButton;

        public DeleteHolder(View itemView, OnDeleteListener listener, Context context) {
            super(itemView);
            this.listener = listener;
            deleteButton = (ImageButton) itemView.findViewById(R.id.attachment_delete_btn);
            // Each holder builds its own layered icon from vector resources.
            deleteButton.setImageDrawable(createDeleteIcon(context.getResources()));
            deleteButton.setOnClickListener(this);
        }

        private Drawable createDeleteIcon(Resources res) {
            // The layers are drawn in array order, so the focused state is at the bottom, then the
            // background, with the delete glyph on top.
            return new LayerDrawable(new Drawable[]{
                    VectorDrawableCompat.create(res, R.drawable.ic_compose_attach_delete_focused, null),
                    VectorDrawableCompat.create(res, R.drawable.ic_compose_attach_delete_bg, null),
                    VectorDrawableCompat.create(res, R.drawable.ic_compose_attach_delete, null)
            });
        }

        @Override
        public void onClick(View view) {
            // The tag is cast to MailAttacheEntry, so it must have been set by bindDeleteButton
            // before the first click.
            listener.onDelete((MailAttacheEntry) view.getTag());
        }
    }
}
