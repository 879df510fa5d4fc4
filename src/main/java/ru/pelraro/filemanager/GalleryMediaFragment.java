/*
 * Shows the media of one folder as a selectable grid. The folder comes from setFolderData or,
 * after recreation, from saved state, and its bucket ids are reported through getBucketIds;
 * results arrive in showFiles and go to GridAdapter, which binds each MediaViewHolder and starts
 * an asynchronous thumbnail load. Selection state lives in the host GalleryActivity, taken as the
 * SelectionController in onAttach, and every selection change ends with applySelection. Clicks
 * travel from the holder to onItemClick. FolderData is the serializable record of the open
 * folder's name and bucket ids.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AppResources;
import unnamed.GalleryLoaderFragment;
import unnamed.MediaItem;
import unnamed.ScrollSlideAnimator;
import unnamed.SelectionController;
import unnamed.ThumbnailCallbackImpl;
import unnamed.TranslationSlideAnimator;

@LogConfig(logLevel = Level.V, logTag = "GalleryBrowserMediaFragment")
public class GalleryMediaFragment extends GalleryLoaderFragment implements AdapterView.OnItemClickListener
{
    private static final Log log = Log.getLog(GalleryMediaFragment.class);
    /**
     * Set by setFolderData or restored in onCreate; onResume and getBucketIds dereference it, so
     * it must be set before the fragment resumes.
     */
    private FolderData folder;
    private GridAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Created in onCreateView from the layout manager and adapter, added to the visibility
     * controller in onResume and removed in onPause.
     */
    private BaseBrowser.GridSlideListener browserListener;
    /**
     * The host GalleryActivity itself, assigned in onAttach.
     */
    private SelectionController<SelectedFileInfo> selection;
    /**
     * Both layout ids are read from the theme in onAttach, before onCreateView and holder creation
     * use them.
     */
    @LayoutRes
    private int contentLayoutId;
    @LayoutRes
    private int itemLayoutId;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation nothing was saved, so folder keeps the value given by setFolderData.
        if(savedInstanceState != null) {
            folder = (FolderData)savedInstanceState.getSerializable(KEY_FOLDER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(AppResources.drawable.ic_home_as_up);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(folder.getFolderName());
            GalleryActivity galleryActivity = ((GalleryActivity) getActivity());
            galleryActivity.setFolderOpened(true);
        }
        ((BaseBrowser) getActivity()).getVisibilityController().addListener(getRemoveScrolledAtDetailListener());
    }

    private ScrollSlideAnimator.Completable getRemoveScrolledAtDetailListener() {
        return browserListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser) getActivity()).getVisibilityController().removeListener(getRemoveScrolledAtDetailListener());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the folder when the fragment is recreated without another
        // setFolderData call.
        outState.putSerializable(KEY_FOLDER, folder);
    }

    public void setFolderData(FolderData folder) {
        this.folder = folder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            params = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }
        // contentLayoutId was resolved in onAttach, falling back to gallery_content.
        View v = inflater.inflate(contentLayoutId, container, false);
        setRecyclerView((RecyclerView) v.findViewById(AppResources.id.recycler_view));
        layoutManager = new GridLayoutManager(getActivity(), getColumns());
        getRecyclerView().setLayoutManager(layoutManager);
        adapter = createAdapter();
        // Ids come from MediaItem ids in getItemId, so RecyclerView can match views to items
        // across full data changes.
        adapter.setHasStableIds(true);
        addDecorations(getRecyclerView(), layoutManager, adapter);

        // Needs both the layout manager and the adapter, so it is built after them.
        browserListener = new BaseBrowser.GridSlideListener(layoutManager, adapter);
        emptyView = v.findViewById(AppResources.id.empty_view);

        getRecyclerView().setAdapter(adapter);
        final TranslationSlideAnimator.VisibilityController visibilityController = ((BaseBrowser) getActivity()).getVisibilityController();
        // Scrolling the grid feeds the activity's visibility controller.
        getRecyclerView().setOnScrollListener(new TranslationSlideAnimator.SlideScrollListener(getActivity(), visibilityController));
        return v;
    }

    @NonNull
    protected GridAdapter createAdapter() {
        return new GridAdapter(getActivity());
    }

    @Override
    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getItemSize() {
        return getResources().getDimensionPixelSize(AppResources.dimen.gallery_item_size);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here keeps the later casts to GalleryActivity in onResume, onItemClick and
        // finishOrPopBack from failing.
        if (!(activity instanceof GalleryActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }
        selection = (GalleryActivity) activity;
        readStyleAttributes();
    }

    private void readStyleAttributes() {
        TypedArray attributes = null;
        try {
            // Reads GalleryTheme attributes from the activity theme; a missing attribute falls
            // back to the default layout, and the finally block recycles the TypedArray even if
            // reading throws.
            attributes = getActivity().getTheme().obtainStyledAttributes(null, AppResources.styleable.GalleryTheme, 0, 0);
            contentLayoutId = attributes.getResourceId(AppResources.styleable.GalleryTheme_contentLayout, AppResources.layout.gallery_content);
            itemLayoutId = attributes.getResourceId(AppResources.styleable.GalleryTheme_itemLayout, AppResources.layout.gallery_item);
        } finally {
            if (attributes != null)
                attributes.recycle();
        }
    }

    @Override
    public void finishOrPopBack() {
        GalleryActivity activity = (GalleryActivity) getActivity();
        if (activity != null) {
            if (!hasFiles() && getBucketIds() == null) {
                activity.finish();
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    activity.replaceFragment(activity.createGalleryRequest(activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null
                            ? (GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") : null), false);
                } else {
                    fm.popBackStack();
                    // Runs the pop at once instead of leaving it queued.
                    fm.executePendingTransactions();
                }
            }
        }
    }

    @Override
    public Collection<Long> getBucketIds() {
        // An empty bucket set is reported as null, which finishOrPopBack treats as having no
        // folder.
        return folder.getFolderBucketIds().isEmpty() ? null : folder.getFolderBucketIds();
    }

    @Override
    public void showFiles(List<MediaItem> result) {
        // Replaces the whole list and redraws every cell.
        adapter.setItems(result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public SelectionController<SelectedFileInfo> getSelection() {
        return selection;
    }

    private static final String KEY_FOLDER = "folder";

    /**
     * Clear/select all thumbnails.
     */
    @Override
    public void onClearSelection() {
        // Acts as a toggle: with 5 items of which 3 are selected, the 2 unselected ones get
        // selected; with all 5 selected, all 5 are cleared.
        List<MediaItem> items = adapter.getItems();
        final List<SelectedFileInfo> list = new ArrayList<SelectedFileInfo>(items.size());
        for (MediaItem item : items) {
            list.add(SelectedFileInfo.fromThumbnail(item));
        }
        int selectedCount = 0;
        for (SelectedFileInfo info : list) {
            if (selection.isItemSelected(info))
                ++selectedCount;
        }

        // With no items, 0 equals 0, so the clearing branch runs and does nothing.
        if (selectedCount != items.size()) {
            for (SelectedFileInfo info : list) {
                if (!selection.isItemSelected(info)) {
                    selection.setItemSelected(info, true);
                }
            }
        } else {
            for (SelectedFileInfo info : list) {
                selection.setItemSelected(info, false);
            }
        }
        // Redraws every cell so all checkboxes match the new state before it is applied.
        adapter.notifyDataSetChanged();
        selection.applySelection();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multi-select mode the click toggles the item; otherwise the activity's earlier
        // selection is taken, the clicked item is selected and each earlier item still in the grid
        // is redrawn.
        SelectedFileInfo selectedFileInfo = SelectedFileInfo.fromThumbnail(adapter.getItem(position));
        if (((GalleryActivity) getActivity()).isMultiSelectMode()) {
            boolean selected = selection.isItemSelected(selectedFileInfo);
            selection.setItemSelected(selectedFileInfo, !selected);
        } else {
            List<SelectedFileInfo> list = ((GalleryActivity)getActivity()).takeSelectedFiles();
            selection.setItemSelected(selectedFileInfo, true);
            for (SelectedFileInfo info : list) {
                int itemPos = adapter.indexOf(info);
                if (itemPos >= 0) {
                    adapter.notifyItemChanged(itemPos);
                }
            }
        }
        // Redraws the clicked cell, whose position is looked up from the clicked view.
        adapter.notifyItemChanged(getRecyclerView().getChildAdapterPosition(view), new Object());
        selection.applySelection();
    }

    @LogConfig(logLevel = Level.V, logTag = "GridAdapter")
    public  class GridAdapter extends RecyclerView.Adapter<MediaViewHolder> {

        private Context context;
        /**
         * Null until showFiles runs; the item count is then 0 and getItem returns null.
         */
        private List<MediaItem> items;

        private final Log log = Log.getLog(GridAdapter.class);

        public GridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGridHolder(parent, viewType);
        }

        @Override
        public void onViewDetachedFromWindow(MediaViewHolder holder) {
            onHolderDetached(holder);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onViewRecycled(MediaViewHolder holder) {
            onHolderRecycled(holder);
        }

        @Override
        public void onViewAttachedToWindow(MediaViewHolder holder) {
            onHolderAttached(holder);
        }

        @Override
        public long getItemId(int position) {
            return items == null ? 0 : items.get(position).getId();
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            bindGridHolder(holder, position);
        }

        public List<MediaItem> getItems() {
            return items;
        }

        public void setItems(List<MediaItem> items) {
            // Keeps the caller's list itself, not a copy.
            this.items = items;
            super.notifyDataSetChanged();
        }

        /**
         * These initializers run when the adapter is constructed, calling fragment methods, so the
         * adapter must be built once those values are available, as in onCreateView.
         */
        private int columnCount = getExactColumns();
        /**
         * One screenful of cells plus five: 3 columns by 4 rows gives 17.
         */
        private long cacheSize = calcCacheSize(getColumns()* getRows() + 5);
        /**
         * One placeholder callback is shared by every load.
         */
        private ThumbnailCallbackImpl placeholder = new ThumbnailCallbackImpl(getDrawables());

        public MediaItem getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        /**
         * Linear search by id; returns -1 when items is null or no item has that id.
         */
        public int indexOf(SelectedFileInfo info) {
            if (items != null) {
                for (int i=0; i<items.size(); ++i) {
                    if (items.get(i).getId() == info.getId())
                        return i;
                }
            }
            return -1;
        }

        /**
         * Final, so subclasses change holder creation through createHolder instead.
         */
        public final MediaViewHolder createGridHolder(ViewGroup parent, int viewType) {
            log.d("onCreateViewHolder");
            return createHolder(parent);
        }

        @NonNull
        protected MediaViewHolder createHolder(ViewGroup parent) {
            return new MediaViewHolder(parent, itemLayoutId, GalleryMediaFragment.this);
        }

        public void bindGridHolder(MediaViewHolder holder, int position) {
            final MediaItem item = getItem(position);
            // Stored so later log calls can report the holder's item.
            holder.item = item;
            log.d("onBindViewHolder, holder.item.mediaId = " + holder.item.getId() + ", position = " + position + ", view = " + holder.thumbnail.getTag());
            // The info view shows only for items with a duration.
            holder.infoView.setVisibility(item.getDuration() != null ? View.VISIBLE : View.GONE);
            // Clear old state.
            holder.thumbnail.setBackgroundDrawable(getDrawables().getFirstFallback());
            holder.thumbnail.setImageDrawable(null);
            // columnCount is passed as both the requested width and height.
            AsyncThumbnailLoaderImpl.getInstance(context).load(
                    item, holder.thumbnail, columnCount, columnCount, placeholder, cacheSize);
            // The checkbox is recomputed from the selection on every bind.
            holder.checkBox.setChecked(selection.isItemSelected(SelectedFileInfo.fromThumbnail(item)));

        }

        public void onHolderDetached(MediaViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // holder.item is set in bindGridHolder; these log calls assume the holder was bound
            // before it was detached or recycled.
            log.d("onViewDetached, holder.item.mediaId = " + holder.item.getId() + ", position = " + holder.getAdapterPosition() +", view = " + holder.itemView);
        }

        public void onHolderRecycled(MediaViewHolder holder) {
            super.onViewRecycled(holder);
            // Drops the image so a recycled holder holds no stale drawable.
            holder.thumbnail.setImageDrawable(null);
            log.d("onViewRecycled, holder.item.mediaId = " + holder.item.getId() + ", position = " + holder.getAdapterPosition() + ", view = " + holder.itemView);
        }

        public void onHolderAttached(MediaViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }


    }

    /**
     * Static holder that sends clicks to the fragment as onItemClick with a null parent, its
     * adapter position and its item id.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CropCenterAndRotateImageView thumbnail;
        CheckableView checkBox;
        ImageView badge;

        @Nullable
        TextView metadataView;
        AdapterView.OnItemClickListener itemClickListener;
        View infoView;
        MediaItem item;

        public MediaViewHolder(ViewGroup parent, @LayoutRes int itemLayoutId, AdapterView.OnItemClickListener listener) {
            super(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(itemLayoutId, parent, false));
            this.itemClickListener = listener;
            itemView.setOnClickListener(this);
            // Init thumbnail view.
            thumbnail = (CropCenterAndRotateImageView) itemView.findViewById(AppResources.id.thumbnail);
            thumbnail.disableRecycle();

            // Grab child views.
            checkBox = (CheckableView) itemView.findViewById(AppResources.id.checkbox);
            badge = (ImageView) itemView.findViewById(AppResources.id.badge);
            // The badge is optional in the item layout, as is the metadata view.
            if (badge != null) {
                badge.setImageDrawable(VectorDrawableCompat.create(parent.getResources(), AppResources.drawable.ic_badge, null));
            }
            metadataView = (TextView) itemView.findViewById(AppResources.id.metadata);
            log.d("metadata view : " + metadataView);
            infoView = itemView.findViewById(AppResources.id.info);

        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
        }
    }

    /**
     * The constructor copies bucket ids into its own HashSet, so duplicates collapse and later
     * changes to the caller's collection do not reach it; a null collection throws from addAll.
     */
    public static class FolderData implements Serializable {

        private static final long serialVersionUID = -313395024291517651L;
        private final String mFolderName;
        private Set<Long> mFolderBucketIds;

        public FolderData(String folderName, Collection<Long> folderBucketIds) {
            mFolderBucketIds = new HashSet<Long>();
            mFolderName = folderName;
            mFolderBucketIds.addAll(folderBucketIds);
        }

        public String getFolderName()
        {
            return mFolderName;
        }

        public Set<Long> getFolderBucketIds()
        {
            // Returns the internal set itself, so callers share it.
            return mFolderBucketIds;
        }

    }
}
