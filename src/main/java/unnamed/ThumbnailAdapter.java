/*
 * Feeds a RecyclerView with media thumbnails plus one trailing action row, or a single permission
 * row while showPermission is set. View types are layout ids, so onCreateViewHolder inflates the
 * type directly, and only thumbnail_item gets a ThumbnailViewHolder. A full bind resets the
 * thumbnail view and asks the presenter to load the image. A tap toggles selection in the
 * presenter and rebinds with a "checked" payload that refreshes only the check mark. Stable ids
 * come from each thumbnail's id, with fixed ids for the other rows.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AspectRatioFrameLayout;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.fragments.view.ScalingImageView;

import tormail.mail.ru.R;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pixel sizes read once from dimension resources and passed to every thumbnail load.
     */
    private final int maxHeight;
    private final int maxWidth;
    private final int minWidth;

    /**
     * Null until setThumbnails is called, and getItemCount returns 0 then unless showPermission is
     * set.
     */
    private List<ThumbnailViewModel> thumbnails;
    private FilePickerPresenter presenter;
    private boolean showPermission;
    private ThumbnailsListener listener;

    interface ThumbnailsListener {
        void onThumbnailClick(int position);
    }

    public ThumbnailAdapter(Context context, FilePickerPresenter presenter, ThumbnailsListener listener) {
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_height);
        maxWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
        minWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width);
        this.presenter = presenter;
        this.listener = listener;
        // Stable ids let the RecyclerView keep rows matched across notifyDataSetChanged, and
        // getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType, parent, false);
        // Every other type (permission, empty, open all media) shares ActionViewHolder and tells
        // its rows apart by view type on click.
        if (viewType == R.layout.thumbnail_item) {
            holder = new ThumbnailViewHolder(view);
        } else {
            holder = new ActionViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An empty payload list means a full bind.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    public void setThumbnails(@NonNull List<ThumbnailViewModel> thumbnails) {
        this.thumbnails = thumbnails;
        // notifyDataSetChanged rebinds every row, since the row count and the row types can all
        // change.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder.getItemViewType() == R.layout.thumbnail_item) {
            ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
            ThumbnailViewModel thumbnail = thumbnails.get(position);
            viewHolder.checkView.setChecked(thumbnail.isSelected());
            // A non-empty payload, such as "checked" from a tap, updates only the check mark and
            // keeps the loaded image.
            if (payloads.isEmpty()) {
                viewHolder.getAspectLayout().setImageSize(thumbnail.getDimensions());
                viewHolder.getThumbnail().setRotationDegrees(thumbnail.getIndex());
                viewHolder.getThumbnail().setImageSize(thumbnail.getDimensions());
                // Clears the image from the previous binding before the new one is requested.
                viewHolder.getThumbnail().setImageDrawable(null);
                if (viewHolder.getThumbnail().getBackground() != null) {
                    viewHolder.getThumbnail().setBackgroundDrawable(null);
                }
                bindDuration(thumbnail, viewHolder);

                presenter.loadThumbnail(
                        thumbnail,
                        viewHolder.getThumbnail(),
                        maxWidth,
                        maxHeight,
                        new ThumbnailImageCallback(viewHolder, minWidth, maxWidth));
            }
        }
    }

    private void bindDuration(ThumbnailViewModel thumbnail, ThumbnailViewHolder viewHolder) {
        // A positive getDateAdded value marks a video and is shown as its duration, while zero or
        // less hides the video icon.
        if (thumbnail.getDateAdded() > 0) {
            viewHolder.videoIcon.setVisibility(View.VISIBLE);
            viewHolder.durationView.setText(formatDuration(thumbnail.getDateAdded()));
        } else {
            viewHolder.videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Takes seconds. Hours appear only when non-zero, and seconds are padded to two digits. For
     * example, 65 gives "1:05". For 4505, hours are 1, minutes are 75 - 60 = 15 and seconds are
     * 4505 - 4500 = 5, so the result is "1:15:05".
     */
    private String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration);
        if (hours > 0) {
            sb.append(hours);
            sb.append(':');
        }
        sb.append(minutes - TimeUnit.HOURS.toMinutes(hours));
        sb.append(':');
        long seconds = duration - TimeUnit.MINUTES.toSeconds(minutes);
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }

    public void setShowPermission(boolean show) {
        // Switches between the single permission row and the thumbnail rows, so the whole list is
        // rebound.
        this.showPermission = show;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // fixed ids for the rows that are not thumbnails
        if (showPermission) {
            return 2130903369L;
        }
        // With no thumbnails the one row is the empty row, so position is not checked.
        if (thumbnails.isEmpty()) {
            return 2130903366L;
        }
        if (position < thumbnails.size()) {
            return thumbnails.get(position).getId();
        }
        // Position equal to the list size: the trailing open-all-media row.
        return 2130903368L;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (showPermission) {
            viewType = R.layout.thumbnail_permission;
        } else if (thumbnails.isEmpty()) {
            viewType = R.layout.thumbnail_empty;
        } else if (position == thumbnails.size()) {
            viewType = R.layout.thumbnail_open_allmedia;
        } else {
            viewType = R.layout.thumbnail_item;
        }
        return viewType;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Dropping the drawable releases the bitmap held by a row that goes back to the pool.
        if (holder.getItemViewType() == R.layout.thumbnail_item) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
            thumbnailViewHolder.thumbnail.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // With 3 thumbnails there are 4 rows: positions 0 to 2 are thumbnail_item and position 3
        // is thumbnail_open_allmedia. An empty list gives 1 row, the empty row.
        return showPermission ? 1 : thumbnails == null ? 0 : thumbnails.size() + 1;
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View clickableView;

        ActionViewHolder(View view) {
            super(view);
            clickableView = view.findViewById(R.id.clickable_view);
            // Layouts without clickable_view get no click handler.
            if (clickableView != null) {
                clickableView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Any type without a case, such as thumbnail_empty, does nothing.
            switch (getItemViewType()) {
                case R.layout.thumbnail_permission:
                    presenter.requestStoragePermission();
                    break;
                case R.layout.thumbnail_open_allmedia:
                    presenter.attachSelected();
                    break;
            }
        }
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ScalingImageView thumbnail;
        private CheckableView checkView;
        private AspectRatioFrameLayout aspectLayout;
        private View videoIcon;
        private TextView durationView;

        ThumbnailViewHolder(View view) {
            super(view);
            thumbnail = (ScalingImageView) view.findViewById(R.id.thumbnail);
            checkView = (CheckableView) view.findViewById(R.id.folder_foreground);
            aspectLayout = (AspectRatioFrameLayout) view.findViewById(R.id.aspect_layout);
            videoIcon = view.findViewById(R.id.video_icon);
            durationView = (TextView) view.findViewById(R.id.video_duration);
            thumbnail.disableRecycle();
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The row has no current adapter position, for example after removal or while a full
            // update is pending, so the tap is ignored.
            if (position != RecyclerView.NO_POSITION) {
                ThumbnailViewModel viewModel = thumbnails.get(position);
                presenter.toggleSelection(viewModel);
                // Rebinds with the payload after the presenter has toggled the selection, so
                // isSelected is already current.
                notifyItemChanged(position, "checked");
                listener.onThumbnailClick(position);
            }
        }

        public AspectRatioFrameLayout getAspectLayout() {
            return aspectLayout;
        }

        public ScalingImageView getThumbnail() {
            return thumbnail;
        }
    }
}
