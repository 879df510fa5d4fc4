/*
 * Groups loaded media items into folder tiles and shows them in a vertical grid. The base loader
 * fragment passes the filtered list to showFiles, which builds an "all media" header folder, a
 * camera folder and one folder per bucket name, then hands the ordered list to FoldersAdapter.
 * Each MediaFolderData keeps item counts and up to four newest items, with selected items kept in
 * a separate array so a tile previews its selection first; the number of preview items picks one
 * of four theme-supplied tile layouts. Theme attributes are read in onAttach, before onCreateView
 * inflates with them, and the host must be a GalleryActivity, which is both the click callback and
 * the selection source.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.filemanager.BaseBrowser;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "GalleryBrowserFoldersFragment")
public class GalleryBrowserFoldersFragment extends GalleryLoaderFragment {

    private static final Log log = Log.getLog(GalleryBrowserFoldersFragment.class);
    /**
     * Items whose URI path starts with any of these prefixes are counted in the camera folder
     * instead of a folder of their own.
     */
    private static final String[] excludedPrefixes = PathUtils.getPathPrefixes();
    /**
     * Tile layouts for one to four thumbnails, chosen by view type 0 to 3 in getLayoutRes; filled
     * from the theme in readThemeAttributes.
     */
    private int singleItemLayoutId;
    private int doubleItemLayoutId;
    private int tripleItemLayoutId;
    private int quadItemLayoutId;
    private int layoutResId;
    /**
     * Upper bound on preview thumbnails per tile, at least 1 and 4 by default; it limits both
     * insertTopFile and columnsFor, and it is separate from the grid span given by getColumns.
     */
    private int columnCount;
    private View emptyView;

    /**
     * Both callbacks are the same GalleryActivity, set in onAttach; the click callback receives
     * the tile's MediaFolderData.
     */
    private PathCallback<MediaFolderData> folderClickListener;
    private SelectionController<SelectedFileInfo> selectionHolder;
    /**
     * Created in onCreateView and registered with the activity's visibility controller only
     * between onResume and onPause.
     */
    private BaseBrowser.ScrollHelper scrollHelper;

    private FoldersAdapter adapter;

    public static GalleryBrowserFoldersFragment newInstance(GalleryBaseFragment.GalleryParams galleryParams) {
        GalleryBrowserFoldersFragment fragment = new GalleryBrowserFoldersFragment();
        fragment.setArguments(createArguments(galleryParams));
        return fragment;
    }

    /**
     * The GalleryParams stored under this key are read back into params in onCreateView.
     */
    protected static Bundle createArguments(GalleryBaseFragment.GalleryParams galleryParams) {
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", galleryParams);
        return bundle;
    }

    /**
     * The header folder starts with an empty bucket set, so its hashCode, equals and adapter item
     * id all depend on that empty set; addFileToFolder fills only its counts and preview arrays.
     */
    public static MediaFolderData createHeaderFolder(Context context) {
        return new MediaFolderData(context.getString(AppResources.StringResources.all_media_folder));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // params is inherited; filterByMediaType in the base class reads it and skips filtering
        // when it is null.
        params = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");

        // layoutResId was filled by readThemeAttributes during onAttach, which the fragment
        // lifecycle runs before onCreateView.
        View view = inflater.inflate(layoutResId, container, false);
        setRecyclerView((RecyclerView) view.findViewById(AppResources.IdResources.recycler_view));
        adapter = new FoldersAdapter(getActivity());
        // Stable ids come from getItemId, which hashes each folder's bucket set.
        adapter.setHasStableIds(true);
        emptyView = view.findViewById(AppResources.IdResources.empty_view);

        // The grid span comes from getColumns, not from columnCount, which only limits thumbnails
        // inside a tile.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getColumns());
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        scrollHelper = new BaseBrowser.ScrollHelper(layoutManager, adapter);
        getRecyclerView().setLayoutManager(layoutManager);
        addDecorations(getRecyclerView(), layoutManager, adapter);
        getRecyclerView().setAdapter(adapter);

        // The activity is cast to BaseBrowser here; the listener slides views handled by its
        // visibility controller as the list scrolls.
        ScrollSlideAnimator.VisibilityController controller = ((BaseBrowser) getActivity()).getVisibilityController();
        getRecyclerView().setOnScrollListener(new TranslationSlideAnimator.SlideScrollListener(getActivity(), controller));

        return view;
    }

    @Nullable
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
        return getResources().getDimensionPixelSize(AppResources.DimenResources.gallery_item_size);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host is rejected up front, so the two casts below cannot fail.
        if (!(activity instanceof GalleryActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }
        folderClickListener = (GalleryActivity) activity;
        selectionHolder = (GalleryActivity) activity;
        // Must run before onCreateView and before FoldersAdapter is constructed, since both read
        // the fields it sets.
        readThemeAttributes();
    }

    private ScrollSlideAnimator.Completable getScrollHelper() {
        return scrollHelper;
    }

    private void readThemeAttributes() {
        TypedArray attrs = null;
        try {
            // The try/finally recycles the TypedArray even if a lookup throws; each attribute
            // falls back to a built-in resource when the theme does not set it.
            attrs = getActivity()
                    .getTheme()
                    .obtainStyledAttributes(null, AppResources.StyleableResources.GalleryFolders, 0, 0);
            layoutResId = attrs.getResourceId(AppResources.StyleableResources.GalleryFolders_layout, AppResources.LayoutResources.gallery_folders);
            singleItemLayoutId = attrs.getResourceId(AppResources.StyleableResources.GalleryFolders_singleItemLayout, AppResources.LayoutResources.folder_item_single);
            doubleItemLayoutId = attrs.getResourceId(AppResources.StyleableResources.GalleryFolders_doubleItemLayout, AppResources.LayoutResources.folder_item_double);
            tripleItemLayoutId = attrs.getResourceId(AppResources.StyleableResources.GalleryFolders_tripleItemLayout, AppResources.LayoutResources.folder_item_triple);
            quadItemLayoutId = attrs.getResourceId(AppResources.StyleableResources.GalleryFolders_quadItemLayout, AppResources.LayoutResources.folder_item_quad);

            // A theme value of 0 or below becomes 1, so insertTopFile always has at least one
            // slot.
            columnCount = Math.max(1, attrs.getInteger(AppResources.StyleableResources.GalleryFolders_columnCount, 4));
        } finally {
            if (attrs != null) {
                attrs.recycle();
            }
        }
    }

    @Override
    public void onClearSelection() {
    }

    /**
     * Returning null makes the base class use loader id 0 and no bucket filter, so every media
     * item is loaded.
     */
    @Override
    public Collection<Long> getBucketIds() {
        return null;
    }

    @Override
    public void showFiles(List<MediaItem> mediaItemList) {
        buildFolders(mediaItemList);
    }

    /**
     * Resulting order is header, camera, then the other folders sorted by lowercase bucket name.
     * For example, items in buckets "b" and "A" with no excluded paths give [header, A, b]. The
     * header is added whenever any item was counted, and the camera folder only when an
     * excluded-path item put a bucket id into it.
     */
    private void buildFolders(List<MediaItem> mediaItemList) {
        Map<String, MediaFolderData> folderInfoMap = new TreeMap<String, MediaFolderData>();
        MediaFolderData folderData, cameraData;
        folderData = createHeaderFolder(getContext());
        cameraData = new MediaFolderData(getString(AppResources.StringResources.camera_folder));
        cameraData.isCameraFolder = true;
        collectFiles(mediaItemList, folderInfoMap, folderData, cameraData);

        List<MediaFolderData> folders = new ArrayList<MediaFolderData>();
        if (folderData.totalCount > 0) {
            folders.add(folderData);
        }
        if (cameraData.bucketIds != null && cameraData.bucketIds.size() > 0) {
            folders.add(cameraData);
        }
        folders.addAll(folderInfoMap.values());
        adapter.setData(folders);
    }

    private void collectFiles(List<MediaItem> mediaItemList, Map<String, MediaFolderData> folderInfoMap, MediaFolderData headerFolderData, MediaFolderData cameraFolderData) {
        for (MediaItem mediaItem : mediaItemList) {
            addFileToFolder(mediaItem, folderInfoMap, headerFolderData, cameraFolderData);
        }
    }

    /**
     * The last parameter arrives as the camera folder; it is used unchanged for excluded paths and
     * replaced by the bucket's own folder otherwise.
     */
    private void addFileToFolder(MediaItem mediaItem, Map<String, MediaFolderData> folderInfoMap, MediaFolderData headerFolderData, MediaFolderData folderData) {
        if (!isExcludedPath(mediaItem)) {
            // Keying by lowercase name merges buckets whose names differ only in case into one
            // folder, which keeps the first item's spelling and bucket id; later ids are added on
            // the bucket-id line below.
            String bucketName = mediaItem.getBucketName().toLowerCase();
            folderData = folderInfoMap.get(bucketName);
            if (folderData == null) {
                folderData = new MediaFolderData(mediaItem.getBucketId(), mediaItem.getBucketName());
                folderInfoMap.put(folderData.name.toLowerCase(), folderData);
            }
        }
        // bucketIds is a set, so a repeated bucket id is stored once while totalCount still counts
        // every item.
        folderData.bucketIds.add(mediaItem.getBucketId());
        folderData.totalCount++;
        headerFolderData.totalCount++;
        // Selected items go to selectedImageList and the rest to imageList, in both the item's
        // folder and the header, so the header previews the newest items across all folders.
        if (selectionHolder.isItemSelected(new SelectedFileInfo(mediaItem.getId(), ""))) {
            folderData.selectedCount++;
            insertTopFile(folderData.selectedImageList, mediaItem);
            headerFolderData.selectedCount++;
            insertTopFile(headerFolderData.selectedImageList, mediaItem);
        } else {
            insertTopFile(folderData.imageList, mediaItem);
            insertTopFile(headerFolderData.imageList, mediaItem);
        }
    }

    private boolean isExcludedPath(MediaItem mediaItem) {
        boolean isExcluded = false;
        for (String excludedPrefix : excludedPrefixes) {
            if (mediaItem.getUri().getPath().startsWith(excludedPrefix)) {
                isExcluded = true;
                break;
            }

        }
        return isExcluded;
    }

    /**
     * Keeps files sorted newest first by modification date and fills at most the first columnCount
     * slots. For example, with columnCount 2 and dates [5, 3, null, null], inserting 4 shifts the
     * first two slots right and gives [5, 4, null, null].
     */
    private void insertTopFile(MediaItem[] files, MediaItem mediaItem) {
        // When columnCount exceeds the array length, the array length wins: columnCount 6 gives
        // limit 4.
        int limit = Math.min(files.length, columnCount);
        for (int i = 0; i < limit; i++) {
            // Slots fill front to back, so the first null ends the filled part; an item not newer
            // than any filled slot goes there, and an equal date is not newer, so it lands after
            // the existing entry.
            if (files[i] == null) {
                files[i] = mediaItem;
                break;
            } else if (files[i].getDateModified() < mediaItem.getDateModified()) {
                // This shift moves only within the first columnCount slots, so the oldest entry
                // there is dropped rather than pushed past the limit.
                System.arraycopy(files, i, files, i + 1, limit - 1 - i);
                files[i] = mediaItem;
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Runs on every resume so returning from an opened folder restores the gallery title,
            // the up indicator and the folder-closed state.
            setupActionBar();
        }
        ((BaseBrowser) getActivity()).getVisibilityController().addListener(getScrollHelper());
    }

    protected void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableResources.home_as_up);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(AppResources.StringResources.gallery_title);
        ((GalleryActivity) getActivity()).setFolderOpened(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser) getActivity()).getVisibilityController().removeListener(getScrollHelper());
    }

    /**
     * Binds MediaFolderData to tiles; the view type is the number of preview items minus one,
     * capped by columnCount minus one.
     */
    @LogConfig(logLevel = Level.V, logTag = "FoldersAdapter")
    class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder> {

        /**
         * Localized connector placed between the selected and total counts in the selected-count
         * text.
         */
        private final String selectedSuffix;
        private final LayoutInflater inflater;
        private List<MediaFolderData> folders;

        private long cacheSize;
        private int thumbnailSize;
        private final Log log = Log.getLog(FoldersAdapter.class);

        public FoldersAdapter(Context context) {
            this.selectedSuffix = context.getString(AppResources.StringResources.selected_of);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The cache limit is sized for columnCount thumbnails per tile times getColumns times
            // getRows, plus 5; with 4, 3 and 5 that is calcCacheSize(65).
            cacheSize = calcCacheSize(columnCount * getColumns() * getRows() + 5);
            // The same value is later passed as both size arguments to the thumbnail loader.
            thumbnailSize = getExactColumns();
        }

        /**
         * The whole list is replaced and a full change is signalled; the stable ids let the
         * RecyclerView match tiles across rebuilds.
         */
        public void setData(List<MediaFolderData> folders) {
            this.folders = folders;
            super.notifyDataSetChanged();
            log.d("setData " );
        }

        @Override
        public int getItemCount() {
            return folders == null ? 0 : folders.size();
        }

        public MediaFolderData getItem(int position) {
            // There is no bounds check, so position must be below getItemCount.
            return folders == null ? null : folders.get(position);
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            log.d("onCreateViewHolder");
            return new FolderViewHolder(parent, viewType);
        }

        @Override
        public long getItemId(int position) {
            // The header folder's empty bucket set always yields id 0.
            return folders == null ? RecyclerView.NO_ID : folders.get(position).bucketIds.hashCode();
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            MediaFolderData folder = getItem(position);
            holder.folder = folder;
            log.d("onBindViewHolder, start " + holder.folder.name);
            holder.nameView.setText(folder.name);

            // The checkbox and count views exist only in some layouts, hence the null checks.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(folder.selectedCount > 0);
            }

            // This choice between the two preview arrays matches getItemViewType, so the inflated
            // layout fits the thumbnails loaded.
            if (folder.selectedImageList[0] != null) {
                loadThumbnails(folder.selectedImageList, holder.thumbViews);
            } else {
                loadThumbnails(folder.imageList, holder.thumbViews);
            }

            // With no selection only the total is shown; with a selection the total view is hidden
            // and the text reads, for 2 of 10, "2 <suffix> 10".
            String totalCount = String.valueOf(folder.totalCount);
            if (holder.countView != null) {
                holder.countView.setText(totalCount);
                holder.countView.setVisibility(folder.selectedCount > 0 ? View.GONE : View.VISIBLE);
            }
            if (holder.selectedCountView != null) {
                holder.selectedCountView.setText(String.valueOf(folder.selectedCount) + " " + selectedSuffix + " " + totalCount);
                holder.selectedCountView.setVisibility(folder.selectedCount > 0 ? View.VISIBLE : View.GONE);
            }
            log.d("onBindViewHolder, finish " + holder.folder.name);
        }

        @Override
        public void onViewRecycled(FolderViewHolder holder) {
            // Clearing the drawables keeps a recycled tile from holding old bitmaps;
            // onBindViewHolder loads new ones.
            super.onViewRecycled(holder);
            MediaFolderData folder = holder.folder;
            log.d("onViewRecycled, start " + folder.name + ", toString = " + folder.toString());
            for (CropCenterAndRotateImageView thumbView : holder.thumbViews) {
                if (thumbView != null) {
                    thumbView.setImageDrawable(null);
                }
            }
            log.d("onViewRecycled, finish " + folder.name);
        }

        @Override
        public int getItemViewType(int position) {
            MediaFolderData folder = getItem(position);
            MediaItem[] files = folder.selectedImageList[0] == null ? folder.imageList : folder.selectedImageList;
            return columnsFor(files);
        }

        /**
         * Counts filled preview slots: [a, b, null, null] with columnCount 4 hits files[2] == null
         * and returns min(1, 3) = 1, the double layout. Since columnCount is at least 1, the
         * result is always 0 to 3.
         */
        private int columnsFor(MediaItem[] files) {
            return files[1] == null ? Math.min(0, columnCount - 1) : (files[2] == null ?
                    Math.min(1, columnCount - 1) : (files[3] == null ?
                    Math.min(2, columnCount - 1) : Math.min(3, columnCount - 1)));
        }

        private int getLayoutRes(int cols) {
            switch (cols) {
                case 0:
                    return singleItemLayoutId;
                case 1:
                    return doubleItemLayoutId;
                case 2:
                    return tripleItemLayoutId;
                case 3:
                    return quadItemLayoutId;
                default:
                    // columnsFor never yields a value outside 0 to 3, so this branch is not
                    // reached from getItemViewType.
                    throw new IllegalArgumentException();
            }
        }

        private void loadThumbnails(MediaItem[] fileList, CropCenterAndRotateImageView[] thumbViews) {
            // Stops at the first null, since insertTopFile leaves nulls only at the end of the
            // array.
            for (int i = 0; i < fileList.length && fileList[i] != null; i++) {
                adapter.loadThumbnail(fileList[i], thumbViews[i]);
            }
        }

        private void loadThumbnail(MediaItem mediaItem, CropCenterAndRotateImageView thumbView) {
            // The old image is cleared and a background set before the async load, so the view
            // shows no stale bitmap while waiting; ThumbnailCallbackImpl then sets the result or a
            // placeholder.
            thumbView.setBackgroundResource(AppResources.ColorResources.thumbnail_background);
            thumbView.setImageDrawable(null);

            // thumbnailSize is passed for both dimensions, and cacheSize is the last argument, the
            // loader's maxSize.
            AsyncThumbnailLoaderImpl.getInstance(getContext()).load(
                    mediaItem,
                    thumbView,
                    thumbnailSize,
                    thumbnailSize,
                    new ThumbnailCallbackImpl(getDrawables()), cacheSize);
        }

        /**
         * Any view looked up here can be null when the inflated layout lacks it.
         */
        class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            MediaFolderData folder;
            TextView nameView;
            CheckableView checkBox;
            TextView countView;
            TextView selectedCountView;
            /**
             * Four slots matching the thumbnail_1 to thumbnail_4 ids; loadThumbnails indexes them
             * in the same order as the preview array.
             */
            CropCenterAndRotateImageView[] thumbViews = new CropCenterAndRotateImageView[4];

            public FolderViewHolder(ViewGroup parent, int viewType) {
                super(inflater.inflate(getLayoutRes(viewType), parent, false));
                itemView.setOnClickListener(this);
                nameView = (TextView) itemView.findViewById(AppResources.IdResources.folder_name);
                thumbViews[0] = (CropCenterAndRotateImageView) itemView.findViewById(AppResources.IdResources.thumbnail_1);
                thumbViews[1] = (CropCenterAndRotateImageView) itemView.findViewById(AppResources.IdResources.thumbnail_2);
                thumbViews[2] = (CropCenterAndRotateImageView) itemView.findViewById(AppResources.IdResources.thumbnail_3);
                thumbViews[3] = (CropCenterAndRotateImageView) itemView.findViewById(AppResources.IdResources.thumbnail_4);
                for (CropCenterAndRotateImageView thumbView : thumbViews) {
                    if (thumbView != null) {
                        thumbView.disableRecycle();
                    }
                }
                checkBox = (CheckableView) itemView.findViewById(AppResources.IdResources.folder_check);
                countView = (TextView) itemView.findViewById(AppResources.IdResources.total_count);
                selectedCountView = (TextView) itemView.findViewById(AppResources.IdResources.selected_count);
            }

            @Override
            public void onClick(View v) {
                // folder is the one set by the latest onBindViewHolder for this holder.
                folderClickListener.onPathChosen(folder);
            }
        }

    }

    /**
     * Folder identity is its bucket-id set alone: name, counts and previews do not affect equals
     * or hashCode.
     */
    @LogConfig(logLevel = Level.V, logTag = "MediaFolderData")
    public static class MediaFolderData {

        private static final Log log = Log.getLog(MediaFolderData.class);
        final String name;
        /**
         * Set to true only for the camera folder built in buildFolders.
         */
        boolean isCameraFolder;
        Set<Long> bucketIds = new HashSet<Long>(1);
        /**
         * Both arrays are kept newest first by insertTopFile, with at most columnCount slots
         * filled.
         */
        MediaItem[] imageList = new MediaItem[4];
        MediaItem[] selectedImageList = new MediaItem[4];
        /**
         * Both are incremented once per added item, so selectedCount never exceeds totalCount.
         */
        int selectedCount, totalCount;

        MediaFolderData(long bucketId, String folderName) {
            bucketIds.add(bucketId);
            name = folderName;
        }

        MediaFolderData(String headerName) {
            name = headerName;
        }

        @Override
        public int hashCode() {
            // XOR of all ids cut down to an int: {3, 5} gives 6 and an empty set gives 0; the
            // result does not depend on iteration order, which matches set equality.
            long result = 0;
            for (Long bucketId : bucketIds) {
                result = bucketId ^ result;
            }
            return (int) result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (!(o instanceof MediaFolderData)) {
                return false;
            } else {
                if (bucketIds.size() != ((MediaFolderData) o).bucketIds.size()) {
                    return false;
                }
                return bucketIds.equals(((MediaFolderData) o).bucketIds);
            }
        }

        public GalleryMediaFragment.FolderData toFolderData() {
            return new GalleryMediaFragment.FolderData(name, bucketIds);
        }

        @Override
        public String toString() {
            return "MediaFolderData{" +
                    "isCameraFolder=" + isCameraFolder +
                    ", bucketIds=" + bucketIds +
                    ", name='" + name + '\'' +
                    ", imageList=" + Arrays.toString(imageList) +
                    ", selectedImageList=" + Arrays.toString(selectedImageList) +
                    ", selectedCount=" + selectedCount +
                    ", totalCount=" + totalCount +
                    '}';
        }
    }
}
