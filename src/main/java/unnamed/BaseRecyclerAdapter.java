/*
 * Wraps another RecyclerView adapter and delegates creation, binding, view type, id, count and
 * attach/detach callbacks to it, so subclasses override only what they change. An observer
 * registered on the wrapped adapter in the constructor re-announces its changes from this adapter.
 * Range changes are forwarded as range changes, while inserts, removes and moves become a full
 * notifyDataSetChanged. Call unregisterObserver when the wrapper is discarded, since the wrapped
 * adapter holds the observer and, through it, this wrapper.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class BaseRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private final RecyclerView.Adapter<T> wrappedAdapter;
    private final ForwardingObserver observer;

    public BaseRecyclerAdapter(RecyclerView.Adapter<T> adapter) {
        wrappedAdapter = adapter;
        observer = createObserver();
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    /**
     * Called from the base constructor before a subclass's own fields are initialised, so an
     * override must not depend on them.
     */
    protected ForwardingObserver createObserver() {
        return new ForwardingObserver();
    }

    public void unregisterObserver() {
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    public RecyclerView.Adapter<T> getDelegate() {
        return wrappedAdapter;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Both this wrapper and the wrapped adapter learn of the RecyclerView, the base class
        // first.
        super.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(T holder) {
        wrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    protected RecyclerView.Adapter<T> getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * An inner class, so its notify calls act on the enclosing wrapper and reach whatever observes
     * it.
     */
    public class ForwardingObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Structural changes are reported as a full refresh, so observers of the wrapper get
            // no positions for them.
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    }
}
