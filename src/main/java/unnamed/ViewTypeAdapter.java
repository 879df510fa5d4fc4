/*
 * RecyclerView adapter that also reports a view type for any position.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public abstract class ViewTypeAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    public abstract int getViewTypeAt(int position);

}
