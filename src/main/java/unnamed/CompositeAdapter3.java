/*
 * Joins several child adapters into one RecyclerView list, laid end to end in the order they were
 * added. A global position is mapped to a child by subtracting each earlier child's item count,
 * and the child's index doubles as the view type, so onCreateViewHolder can route holder creation
 * back to the right child.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter3 extends ViewTypeAdapter<RecyclerView.ViewHolder> {

    private List<ViewTypeAdapter<RecyclerView.ViewHolder>> adapters = new ArrayList<>();

    public void addAdapter(ViewTypeAdapter<RecyclerView.ViewHolder> adapter) {
        adapters.add(adapter);
        // Refreshes the whole list, since the total count and the view types change.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the child's index from getItemViewType; the child always receives view type
        // 0.
        return adapters.get(viewType).onCreateViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (RecyclerView.Adapter adapter : adapters) {
            if (position < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, position);
                break;
            } else {
                position -= adapter.getItemCount();
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            size += adapter.getItemCount();
        }
        return size;
    }

    /**
     * For children of sizes 2 and 3, position 3 fails the first check, becomes 1 and lands in
     * child 1. A position at or past the total count throws.
     */
    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < adapters.size(); i++) {
            RecyclerView.Adapter adapter = adapters.get(i);
            if (position < adapter.getItemCount()) {
                return i;
            } else {
                position -= adapter.getItemCount();
            }
        }
        throw new RuntimeException("Should not reach here");
    }

    @Override
    public int getViewTypeAt(int position) {
        for (int i = 0; i < adapters.size(); i++) {
            ViewTypeAdapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
            if (position < adapter.getItemCount()) {
                return adapter.getViewTypeAt(position);
            } else {
                position -= adapter.getItemCount();
            }
        }
        throw new RuntimeException("Should not reach here");
    }
}
