/*
 * Adapter showing exactly one item whose view subclasses build in createView; binding does
 * nothing, so that view's content is fixed when it is created.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SingleViewAdapter extends ViewTypeAdapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleViewHolder(createView(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 1;
    }

    protected abstract View createView(ViewGroup parent);

    /**
     * Plain holder around the created view with no extra state.
     */
    public class SingleViewHolder extends RecyclerView.ViewHolder {

        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
