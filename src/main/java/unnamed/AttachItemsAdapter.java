/*
 * Adapts a list of attachment records to RecyclerView rows. RecyclerView callbacks are forwarded
 * to the typed createHolder, bindHolder and recycleHolder methods. Subclasses supply newHolder and
 * may swap the row layout. A row is inflated by inflateItemView, wrapped by the subclass and has
 * its thumbnail reset. A shared AttachmentViewBinder then fills it with the item at the row's
 * position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.W, logTag = "AccountsAdapter")
public abstract class AttachItemsAdapter<T extends AttachInformation, H extends AttachmentViewBinder.AttachmentHolder> extends RecyclerView.Adapter {

    private final AttachmentViewBinder itemBinder;
    protected final LayoutInflater inflater;
    private List<T> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast holds because every holder this adapter hands out is built by
        // createHolder through the subclass's newHolder.
        bindHolder((H) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((H) holder);
    }

    public AttachItemsAdapter(Context context, List<T> initialItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept as given, without a copy.
        items = initialItems;
        itemBinder = new AttachmentViewBinder(context);
    }

    public H createHolder(ViewGroup parent, int viewType) {
        final H holder = newHolder(inflateItemView(inflater, parent));
        holder.thumbnail.reset();
        return holder;
    }

    public void recycleHolder(H holder) {
        super.onViewRecycled(holder);
        // Dropping the drawable lets a pooled holder let go of the previous attachment's image
        // before it is bound to another row.
        holder.thumbnail.setImageDrawable(null);
    }

    protected abstract H newHolder(View view);

    protected ViewGroup inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        return (ViewGroup) inflater.inflate(R.layout.attach_item, parent, false);
    }

    public void bindHolder(H holder, int position) {
        itemBinder.bindHolder(holder, items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an item's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }
}
