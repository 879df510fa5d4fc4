/*
 * Lists the contents of one folder in a RecyclerView, lets the user check rows and passes a tapped
 * row's absolute path to the host activity. The activity must be a FileBrowserActivity and serves
 * as both PathCallback and SelectionController. Selection lives there, keyed by absolute path, and
 * each toggle is followed by applySelection. onCreate resolves the start folder, onCreateView
 * builds the list and calls loadFiles to fill the adapter, and onResume/onPause add and remove the
 * scroll visibility listener. A select-all button alternates between selecting every regular file
 * and clearing every row.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ru.pelraro.filemanager.BaseBrowser;
import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {
    private static final Log log = Log.getLog(ExternalFileBrowserFragment.class);

    /**
     * Argument keys read in onCreate: the start folder path and a Serializable FileFilter.
     */
    protected static final String EXTRA_FOLDER_PATH = "extra_folder_path";
    protected static final String EXTRA_FILE_FILTER = "extra_file_filter";

    private static final String KEY_CURRENT_FOLDER = "current_folder";
    private static final String KEY_FIRST_VISIBLE_ITEM = "first_visibile_position";

    /**
     * Row layouts for the checkable and plain row types, read from the theme in
     * readStyleAttributes. Both must be set before the adapter creates any holder.
     */
    private int folderLayoutRes;
    private int fileLayoutRes;

    protected FileListAdapter adapter;
    private LinearLayoutManager layoutManager;

    protected View emptyView;
    private RecyclerView recyclerView;
    private FileFilter fileFilter;



    /**
     * Root storage locations by name. The "sdCard" key is used whenever only one root exists, and
     * more than one root turns "/" into a virtual root that lists them.
     */
    protected final Map<String, File> rootFolders = PathUtils.getRootFolders();
    private ListSpacingDecoration dividerDecoration;
    private ScrollSlideAnimator.Completable scrollListener;
    protected PathCallback<String> pathCallback;


    /**
     * The folder being shown, or "/" for the virtual root. loadFiles needs it to be non-null, and
     * setCurrentFolder in onCreate sets it in every branch.
     */
    private String currentFolder;

    /**
     * fileFilter must implement Serializable or be null, otherwise the cast throws
     * ClassCastException. A null filter makes loadFiles list every entry.
     */
    public static ExternalFileBrowserFragment newInstance(String path, FileFilter fileFilter) {
        ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FOLDER_PATH, path);
        bundle.putSerializable(EXTRA_FILE_FILTER, (Serializable) fileFilter);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ExternalFileBrowserFragment() {
    }



    /**
     * Runs on each animator frame. Removing and re-adding the spacing decoration makes
     * RecyclerView ask for item offsets again, so the top and bottom padding follow the activity's
     * current list offsets.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.addItemDecoration(dividerDecoration);
    }

    /**
     * Reached from plain rows. Subclasses override it to change what a tap reports.
     */
    protected void onFileClicked(File file) {
        pathCallback.onPathChosen(file.getAbsolutePath());
    }

    /**
     * Adapter for the files of the current folder.
     */
    @LogConfig(logLevel = Level.V, logTag = "FileListCursorAdapter")
    public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Formats modification times for the details line of each checkable row, using the default
         * locale.
         */
        protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        public FileListAdapter(Context context, File[] files) {
            super();
            setFiles(files);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconResolver = new PlaceholderStyles();
            this.context = context;

        }
        protected File[] files;
        protected LayoutInflater inflater;
        private PlaceholderStyles iconResolver;
        private Context context;

        /**
         * Copies the array so later edits by the caller do not change the rows shown. files must
         * be non-null, or Arrays.copyOf throws.
         */
        public void setFiles(File[] files) {
            this.files = Arrays.copyOf(files, files.length);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return files == null ? 0 : files.length;
        }

        /**
         * Returns null for a position at or past the end instead of throwing.
         */
        public File getFileAt(int position) {
            return files != null && files.length > position ? files[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // The id comes from File.hashCode, which depends on the path, or is 0 when the
            // position is out of range.
            return files != null &&
                    files.length > position ? files[position].hashCode() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Type 0 inflates the checkable layout and type 1 the plain one; getItemViewType
            // decides which entries get which.
            switch (viewType) {
                case 0:
                    viewHolder = new FolderViewHolder(parent);
                    break;
                case 1:
                    viewHolder = new FileViewHolder(parent);
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    bindFolderHolder((FolderViewHolder) holder, position);
                    break;
                case 1:
                    bindFileHolder((FileViewHolder) holder, position);
                    break;
                default:
                    break;
            }
        }

        private void bindFolderHolder(final FolderViewHolder holder, final int position) {
            File file = getFileAt(position);
            // lastModified and length are read from disk at bind time, so the details match the
            // file as it is when the row appears.
            String formattedDate = dateFormat.format(file.lastModified());
            holder.file = file;
            holder.nameView.setText(file.getName());
            holder.detailsView.setText(PathUtils.formatFileSize(file.length()) + ", " + formattedDate);

            // The icon also acts as a checkbox: tapping it toggles the selection, like tapping the
            // row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFolderSelection(holder, position);
                }
            });
            setIconForFile(holder.checkBox, file);
            // The checked state is taken from the selection controller on every bind, so a
            // recycled view does not keep the previous row's check.
            boolean isSelected = isFileSelected(position);

            holder.checkBox.setChecked(isSelected);
            // The container, icon and root all mirror the same flag. The root of the checkable
            // layout must be a CheckableLinearLayout for the cast on the next line.
            holder.container.setSelected(isSelected);
            ((CheckableLinearLayout) holder.itemView).setChecked(isSelected);

        }

        private boolean isFileSelected(int position) {
            File file = getFileAt(position);
            // Selection is keyed by absolute path, so it follows the file rather than its position
            // when the list is re-sorted or reloaded.
            return selectionController.isItemSelected(file.getAbsolutePath());
        }

        private void bindFileHolder(FileViewHolder holder, int position) {
            holder.file = getFileAt(position);
            holder.nameView.setText(holder.file.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // Directories get type 1, a plain row whose tap calls onFileClicked, and every other
            // entry gets type 0, a checkable row. It indexes files directly, so the position must
            // be in range.
            return files[position].isDirectory() ? 1 : 0;
        }

        private void setIconForFile(ImageView icon, File file) {

            // Only a dot after the first character counts as an extension. "notes.txt" gives index
            // 5 and passes ".txt", dot included, to the resolver. ".nomedia" gives index 0 and
            // gets the default icon.
            int fileTypePosition = file.getName().lastIndexOf(".");
            if(fileTypePosition > 0) {
                String fileType = file.getName().substring(fileTypePosition);
                // The resolver's result is cast to ResourcePlaceholder to obtain a drawable
                // resource id.
                ResourcePlaceholder placeholder = (ResourcePlaceholder) iconResolver.resolveType(fileType, context);
                icon.setImageResource(placeholder.getResId());
            } else {
                icon.setImageResource(AppResources.drawable.ic_file_default);
            }
        }

        /**
         * Flips the selection and re-arms select-all so its next press selects rather than clears.
         * It then refreshes only this row, at the holder's current adapter position, and lets the
         * activity apply the new selection.
         */
        private void toggleFolderSelection(FolderViewHolder holder, int position) {
            if(isFileSelected(position)) {
                holder.checkBox.setChecked(false);
                selectionController.setItemSelected(files[position].getAbsolutePath(), false);
            } else {
                holder.checkBox.setChecked(true);
                selectionController.setItemSelected(files[position].getAbsolutePath(), true);
            }
            selectAllPending = true;
            adapter.notifyItemChanged(recyclerView.getChildAdapterPosition(holder.itemView));
            ExternalFileBrowserFragment.this.selectionController.applySelection();
        }

        class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View container;
            CheckableImageView checkBox;
            TextView nameView;
            File file;
            TextView detailsView;

            public FolderViewHolder(ViewGroup parent) {
                super(inflater.inflate(folderLayoutRes, parent, false));
                itemView.setOnClickListener(this);
                container = itemView.findViewById(AppResources.id.item_container);
                checkBox = (CheckableImageView) itemView.findViewById(AppResources.id.item_icon);
                nameView = (TextView) itemView.findViewById(AppResources.id.item_name);
                detailsView = (TextView) itemView.findViewById(AppResources.id.item_details);
            }

            @Override
            public void onClick(View v) {

                // Same toggle as tapping the icon, but it refreshes every row instead of one.
                String absolutePath = file.getAbsolutePath();
                boolean isSelected = selectionController.isItemSelected(absolutePath);
                selectionController.setItemSelected(absolutePath, !isSelected);
                selectAllPending = true;
                adapter.notifyDataSetChanged();
                selectionController.applySelection();
            }
        }

        public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            TextView nameView;
            File file;
            ImageView icon;

            public FileViewHolder(ViewGroup parent) {
                super(inflater.inflate(fileLayoutRes, parent, false));
                itemView.setOnClickListener(this);
                icon = (ImageView) itemView.findViewById(AppResources.id.plain_item_icon);
                nameView = (TextView) itemView.findViewById(AppResources.id.plain_item_name);
            }

            /**
             * Plain rows report their file through onFileClicked, which subclasses may override.
             */
            @Override
            public void onClick(View v) {
                onFileClicked(file);
            }
        }
    }



    /**
     * Saves the folder and the first visible position. layoutManager must already exist, which
     * holds once onCreateView has run setupRecyclerView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_FOLDER, currentFolder);
        outState.putInt(KEY_FIRST_VISIBLE_ITEM, layoutManager.findFirstVisibleItemPosition());
    }

    protected void setCurrentFolder(String path) {
        // Two or more roots with no path give "/". A single root with no path gives the absolute
        // path of its "sdCard" entry. Any non-null path is used as given.
        if(path == null && rootFolders.size() > 1) {
            currentFolder = "/";
        } else if(path == null){
            currentFolder = rootFolders.get("sdCard").getAbsolutePath();
        } else {
            currentFolder = path;
        }
    }

    /**
     * Reads the row layouts from the theme's FileBrowserItems attributes and falls back to the
     * bundled checkable and plain layouts. The TypedArray is recycled in finally even if a lookup
     * throws.
     */
    protected void readStyleAttributes() {
        TypedArray a = null;
        try {
            a = getActivity().getTheme().obtainStyledAttributes(null,
                    AppResources.styleable.FileBrowserItems, 0, 0);

            folderLayoutRes = a.getResourceId(AppResources.styleable.FileBrowserItems_checkableItemLayout,
                    AppResources.layout.checkable_list_item);

            fileLayoutRes = a.getResourceId(AppResources.styleable.FileBrowserItems_plainItemLayout,
                    AppResources.layout.plain_list_item);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches below call setCurrentFolder, with the argument path or with null, and that
        // call is the last to set currentFolder.
        if(savedInstanceState!= null) {
            currentFolder = savedInstanceState.getString(KEY_CURRENT_FOLDER);
        }
        if (getArguments() != null) {
            setCurrentFolder(getArguments().getString(EXTRA_FOLDER_PATH));
            fileFilter = (FileFilter) getArguments().getSerializable(EXTRA_FILE_FILTER);
        }  else {
            setCurrentFolder(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Schedules one adapter refresh before the next frame. It then registers the listener
        // built in initBrowserState, and onPause removes that same instance.
        refreshPreDraw();
        FileBrowserActivity baseBrowser = (FileBrowserActivity) getActivity();
        baseBrowser.getVisibilityController().addListener(getBrowserListener());
        baseBrowser.onBrowserResumed(this);
    }

    protected void refreshPreDraw() {
        final View view = getView();
        // One-shot pre-draw listener. It removes itself so it fires only once, rebinds all rows
        // before the next frame, and returns true so drawing goes ahead. getView is non-null here
        // because onCreateView has already run.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        ((BaseBrowser) getActivity()).getBrowserController().refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).setFolderForAttachment(currentFolder);

        View view = inflater.inflate(AppResources.layout.file_browser_fragment, container, false);

        // Order matters: the style attributes are read before any holder is inflated, and
        // setupRecyclerView runs before layoutManager is used below and before initBrowserState.
        // emptyView is found before loadFiles toggles it.
        readStyleAttributes();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(AppResources.id.recycler_view);
        setupRecyclerView(recyclerView);
        emptyView = view.findViewById(AppResources.id.empty_view);
        adapter = new FileListAdapter(getActivity(), new File[0]);

        recyclerView.setAdapter(adapter);
        if(savedInstanceState!= null) {
            int position = savedInstanceState.getInt(KEY_FIRST_VISIBLE_ITEM);
            // scrollToPosition records the position and applies it on the next layout, which comes
            // after loadFiles has filled the adapter.
            layoutManager.scrollToPosition(position);
        }

        initBrowserState();
        // Wires the activity's select-all button to this fragment's listener, then runs
        // applySelection once for the current selection.
        selectionController.setSelectAllListener(selectAllClickListener);
        selectionController.applySelection();

        loadFiles();
        return view;
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        // The local recyclerView in onCreateView shadows this field. Storing it here lets the
        // decoration, select-all and animation callbacks reach the list.
        this.recyclerView = recyclerView;
        layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        dividerDecoration = new ListSpacingDecoration();
        recyclerView.addItemDecoration(dividerDecoration);
        ScrollSlideAnimator.VisibilityController visibilityController = ((FileBrowserActivity) this.getActivity()).getVisibilityController();
        // Scrolling drives the activity's visibility controller through a slide listener.
        this.recyclerView.setOnScrollListener(new TranslationSlideAnimator.SlideScrollListener(
                getActivity(), visibilityController));
    }

    protected void initBrowserState() {
        // Needs layoutManager and adapter, so it runs after setupRecyclerView and adapter
        // creation. The listener it creates is the one onResume adds and onPause removes.
        scrollListener = new BaseBrowser.ListVisibilityListener(layoutManager, adapter);
    }

    /**
     * The offset is read from the activity on every getItemOffsets call, so it can change while an
     * animation runs.
     */
    protected int getTopDividerHeight() {
        return  ((FileBrowserActivity) getActivity()).getListTopOffset();
    }

    protected int getBottomDividerHeight() {
        return  ((FileBrowserActivity) getActivity()).getListBottomOffset();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FileBrowserActivity, which becomes both the path callback and the
        // selection controller. Any other activity throws IllegalStateException here.
        if (!(activity instanceof FileBrowserActivity)){
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }
        pathCallback = (FileBrowserActivity) activity;
        selectionController = (FileBrowserActivity) activity;
    }

    private ScrollSlideAnimator.Completable getBrowserListener() {
        return scrollListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        FileBrowserActivity baseBrowser = (FileBrowserActivity) getActivity();
        baseBrowser.getVisibilityController().removeListener(getBrowserListener());
        // The activity stops refreshing through this fragment while it is paused.
        baseBrowser.onBrowserPaused(this);
    }

    protected void loadFiles() {
        File file;
        // A case-insensitive match on "/" marks the virtual root. With several roots, the roots
        // become the rows in map order, unsorted, and the method returns before it touches the
        // empty view or select-all.
        if(currentFolder.equalsIgnoreCase("/")) {
            if(rootFolders.size() > 1) {

                File[] rootFilesArray = rootFolders.values().toArray(new File[rootFolders.size()]);
                adapter.setFiles(rootFilesArray);
                return;
            } else {
                file = rootFolders.get("sdCard");
            }
        } else {
            file = new File(currentFolder);
        }

        File[] files;
        // A null filter lists every entry. listFiles returns null when the folder cannot be
        // listed, and that is handled like an empty folder.
        if(fileFilter == null) {
            files = file.listFiles();
        } else {
            files = file.listFiles(fileFilter);
        }

        if(files == null || files.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            // Select-all is hidden when nothing is listed.
            selectionController.setSelectAllVisible(false);
        } else {
            emptyView.setVisibility(View.GONE);
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareFiles(lhs, rhs);
                }

                protected int compareFiles(File lhs, File rhs) {
                    // Directories come before files, then File.compareTo orders by path. A
                    // directory "b" comes before a file "a", and files "a" and "b" stay in name
                    // order.
                    return (lhs.isDirectory() && !rhs.isDirectory()) ? -1 :(
                            (!lhs.isDirectory() && rhs.isDirectory()) ? 1 : lhs.compareTo(rhs));
                }
            });
            adapter.setFiles(files);
            boolean displaySelectAll = ((BaseBrowser) getActivity()).isSelectAllEnabled();
            // Select-all shows only if the activity enables it and at least one regular file is
            // listed; a folder with only subfolders hides it.
            selectionController.setSelectAllVisible(containsFile(files) && displaySelectAll);
        }
    }

    /**
     * Stops at the first regular file found. true means select-all has something to act on.
     */
    private boolean containsFile(File[] files) {
        boolean containsFile = false;
        for (File file : files) {
            if (file.isFile()) {
                containsFile = true;
                break;
            }
        }
        return containsFile;
    }

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With selectAllPending true, every regular file not yet selected gets selected and
            // directories are left alone. With it false, every row is cleared, directories
            // included. The flag then flips, so presses alternate between select and clear, and
            // any single-row toggle sets it back to true.
            for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
                File file = adapter.getFileAt(i);
                if (file.isFile() && selectAllPending && !selectionController.isItemSelected(
                        file.getAbsolutePath())) {
                    selectionController.setItemSelected(file.getAbsolutePath(), true);
                } else if(!selectAllPending) {
                    selectionController.setItemSelected(file.getAbsolutePath(), false);
                }
            }
            selectAllPending = !selectAllPending;
            adapter.notifyDataSetChanged();
            selectionController.applySelection();
        }
    };

    protected SelectionController<String> selectionController;
    /**
     * true means the next select-all press selects. It starts true.
     */
    private boolean selectAllPending = true;

    class ListSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first row gets the activity's top offset and the last row its bottom offset. A
            // one-row list matches only the first branch, so it gets top padding and no bottom
            // padding. Rows in between keep the offsets set by super.
            if(isFirstItem(view, parent)) {
                outRect.top = getTopDividerHeight();
                outRect.bottom = 0;
            } else if(isLastItem(view, parent)) {
                outRect.bottom = getBottomDividerHeight();
                outRect.top = 0;
            }
        }

        private boolean isLastItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == parent.getAdapter().getItemCount() - 1;
        }

        private boolean isFirstItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == 0;
        }
    }
}
