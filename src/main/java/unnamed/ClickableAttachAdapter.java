/*
 * Makes whole attachment items clickable and reports a click by adapter position. newHolder
 * returns a ClickHolder that registers itself as its item view's click listener, and it forwards
 * the holder's current position to OnPositionClickListener. The type parameter only constrains the
 * list given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccountsAdapter", logLevel = Level.W)
public class ClickableAttachAdapter<T extends AttachInformation> extends AttachItemsAdapter{


    private final OnPositionClickListener listener;


    public ClickableAttachAdapter(Context context, List<T> data, @NotNull OnPositionClickListener listener) {
        super(context, data);
        this.listener = listener;
    }

    @Override
    protected AttachmentViewBinder.AttachmentHolder newHolder(View view) {
        return createClickHolder(view);
    }

    protected ClickHolder createClickHolder(View view) {
        return new ClickHolder(view, listener);
    }

    public interface OnPositionClickListener {
        void onPositionClick(int position);
    }

    public static class ClickHolder extends AttachmentViewBinder.AttachmentHolder implements View.OnClickListener {

        private final OnPositionClickListener listener;

        public ClickHolder(View itemView, @NotNull OnPositionClickListener listener) {
            super(itemView);
            this.listener = listener;
            // The listener is registered once when the holder is built, and the position is read
            // at click time, so rebinding a recycled view needs no new listener.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // RecyclerView can report NO_POSITION (-1) for a holder no longer bound to an item,
            // and that value is passed on unchanged.
            listener.onPositionClick(getPosition());
        }
    }

}
