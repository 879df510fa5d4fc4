/*
 * Wraps an inner RecyclerView adapter and appends one loading row after its last item while
 * loading is enabled. The loading row uses view type 0 and the inner adapter's types are shifted
 * up by one, so the row can be told apart in create, bind, attach, detach and recycle. In each of
 * these the loading row's calls are kept from the inner adapter. setLoading toggles the row, tells
 * the LoadingStateListener and refreshes the whole list, and the HeadersController is exposed for
 * whoever requests more data.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

/**
 * Custom inner adapter that supports switching the inner loading view on and off
 * The loading view is a last inner item
 */
@LogConfig(logLevel = Level.I, logTag = "EndlessAdapter")
public abstract class EndlessAdapter<T extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    private final Context context;
    private LoadingStateListener stateListener;
    private View.OnClickListener clickListener;
    private final HeadersController dataSource;
    /**
     * Loading starts enabled, so a new adapter shows the loading row at once.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    public EndlessAdapter(Context context, T adapter, HeadersController dataSource) {
        super((RecyclerView.Adapter) adapter);
        this.context = context;
        this.dataSource = dataSource;
        setHasStableIds(adapter.hasStableIds());
    }

    public void setLoading(boolean progressVisibility) {
        // compareAndSet succeeds only when the value actually changes, so repeating the current
        // state neither calls the listener nor refreshes the list.
        if (enabled.compareAndSet(!progressVisibility, progressVisibility)) {
            if (stateListener != null) {
                stateListener.onLoadingChanged(progressVisibility);
            }
            notifyDataSetChanged();
        }
    }

    public HeadersController getDataSource() {
        return dataSource;
    }

    @Override
    public int getItemCount() {
        int itemCount = super.getItemCount();
        // For example, 20 inner items while loading give 21 rows, the last being the loader.
        itemCount += (isLoading() ? 1 : 0);
        return itemCount;
    }

    protected boolean isLoading() {
        return enabled.get();
    }

    @Override
    public long getItemId(int position) {
        // The row at the index equal to the inner count, which is the loader, gets Long.MIN_VALUE
        // as its id.
        return position == super.getItemCount() ? Long.MIN_VALUE : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // view type 0 is the loader, the inner adapter's types are shifted past it
        return position == getDelegate().getItemCount() ? 0 : super.getItemViewType(position) + 0 + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // When loading is off, type 0 falls through to the inner adapter.
        if (viewType == 0 && isLoading()) {
            return new EndlessLoadingHolder(createLoadingView(parent));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public void setStateListener(LoadingStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loader row has nothing for the inner adapter to bind; while loading is off, type 0
        // is passed on like any other type.
        if (holder.getItemViewType() != 0 || !isLoading()) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != 0 || !isLoading()) {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != 0 || !isLoading()) {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Unlike bind and attach, this check ignores the loading flag, so type 0 holders never
        // reach the inner adapter on recycle.
        if (holder.getItemViewType() != 0) {
            super.onViewRecycled(holder);
        }
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    @SuppressWarnings("unchecked")
    public T getInnerAdapter() {
        return (T) getDelegate();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Called only while loading is on, for a view type 0 holder.
     */
    protected abstract View createLoadingView(ViewGroup parent);


    static class EndlessLoadingHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final View imageView;
        private final Button retryButton;
        private final View progressView;

        public EndlessLoadingHolder(View itemView) {
            super(itemView);
            // The layout from createLoadingView must contain these ids; findViewById returns null
            // for any it lacks, leaving that field null.
            titleView = (TextView) itemView.findViewById(R.id.center_title);
            imageView = itemView.findViewById(R.id.pull_to_refresh_image);
            retryButton = (Button) itemView.findViewById(R.id.repeat);
            progressView = itemView.findViewById(R.id.pull_to_refresh_progress);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public View getImageView() {
            return imageView;
        }

        public Button getRetryButton() {
            return retryButton;
        }

        public View getProgressView() {
            return progressView;
        }
    }

    public interface LoadingStateListener {

        void onLoadingChanged(boolean loading);
    }
}
