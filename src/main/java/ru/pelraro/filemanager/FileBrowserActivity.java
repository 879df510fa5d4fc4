/*
 * Lets the user pick files on external storage, or with the only-folder extra a single folder. One
 * browsing fragment is shown at a time, with a toolbar spinner listing the folders that lead to
 * the current one. folderPaths and folderNames are index-aligned lists that updateFolderStack
 * rebuilds from the current path and the storage roots; the spinner shows the names and maps a
 * chosen position back to a path. Moves from a chosen item, the up button or back go through
 * openFolder, which rebuilds the stack and selects the spinner entry; the spinner's listener then
 * runs navigateTo, which swaps the fragment and sets actualFolder. Confirming returns the choice
 * as the activity result and stores the last folder for the current mode in shared preferences for
 * the next launch.
 */
package ru.pelraro.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AppResources;
import unnamed.ExternalDirectoryBrowserFragment;
import unnamed.ExternalFileBrowserFragment;
import unnamed.FolderSpinnerAdapter;
import unnamed.PathUtils;
import unnamed.ScrollSlideAnimator;

@LogConfig(logTag = "ExternalFileBrowserActivity", logLevel = Level.V)
public class FileBrowserActivity extends BaseBrowser<String> {
    private static final Log log = Log.getLog(FileBrowserActivity.class);
    /**
     * Storage roots by key. The map is re-read on every stack rebuild, and its size decides
     * whether a "/" entry listing all storages is offered. The "sdCard" key must be present,
     * because the next field reads it at construction.
     */
    private Map<String, File> storages = PathUtils.getStorages();
    /**
     * Root of the storage holding the current folder. It starts as the "sdCard" entry and is
     * replaced by findStorageRoot whenever a path other than "/" is shown.
     */
    private String sdCardPath = storages.get("sdCard").getAbsolutePath();
    /**
     * Folder the visible fragment shows. "/" stands for the list of storages rather than the file
     * system root.
     */
    private String actualFolder;
    /**
     * Spinner labels, index-aligned with folderPaths. The adapter holds this same list object, so
     * it is cleared and refilled in place and never reassigned.
     */
    private final List<String> folderNames = new ArrayList<>();
    /**
     * Paths ordered from the top entry down to the folder the stack was built for, which is
     * therefore the last element.
     */
    private final List<String> folderPaths = new LinkedList<>();
    private Spinner folderSpinner;
    private FolderSpinnerAdapter folderAdapter;
    private ActionBar actionBar;
    private int headerItemRes, dropDownItemRes;
    /**
     * Last folder chosen in folder mode. It is loaded from preferences, changed through
     * setFolderForSaving and written back by confirmSelection.
     */
    private String folderForSaving;
    private String folderForAttachment;
    private boolean onlyFolder;

    /**
     * A chosen item is a folder path. Opening it rebuilds the stack and selects it in the spinner,
     * whose listener then switches the fragment.
     */
    @Override
    public void onItemChosen(Object data) {
        String path = (String) data;
        openFolder(path);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the folder is saved, because the fragment manager restores the shown fragment by
        // itself; onCreate therefore adds a fragment only on a fresh start.
        outState.putString("saved_actual_folder", actualFolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read first because setupToolbar needs both item layouts to build the
        // spinner adapter.
        applyThemeAttributes();
        setContentView(AppResources.layout.file_browser_activity);
        // This flag picks the fragment type here and in navigateTo, the result extra in
        // confirmSelection, and which saved folder loadSavedFolders checks.
        onlyFolder = getIntent().getExtras().getBoolean("extra_only_folder");
        loadSavedFolders();
        if (savedInstanceState == null) {
            actualFolder = "/";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (onlyFolder) {
                transaction.add(AppResources.id.fragment_container, ExternalDirectoryBrowserFragment.newInstance(actualFolder));
            } else {
                FileFilter filter = getFileFilter();
                transaction.add(AppResources.id.fragment_container, ExternalFileBrowserFragment.newInstance(actualFolder, filter));
            }
            transaction.commit();
        } else {
            actualFolder = savedInstanceState.getString("saved_actual_folder");
        }
        // The toolbar is set up only once actualFolder is known, because setupToolbar builds the
        // folder stack and the spinner selection from it.
        setupViews();
        setupToolbar();
    }

    private FileFilter getFileFilter() {
        return (FileFilter) getIntent().getSerializableExtra("extra_file_filter");
    }

    /**
     * Reads the spinner header and drop-down item layouts from the theme's FileBrowser style. A
     * missing layout fails fast with a RuntimeException, and the TypedArray is still recycled in
     * finally.
     */
    private void applyThemeAttributes() {
        TypedArray a = null;

        try {
            a = getTheme().obtainStyledAttributes(null, AppResources.styleable.FileBrowser, 0, 0);

            headerItemRes = a.getResourceId(AppResources.styleable.FileBrowser_FileBrowserSpinnerHeaderItem, 0);
            if (headerItemRes == 0) {
                throw new RuntimeException("FileBrowserSpinnerHeaderItem not specified!");
            }

            dropDownItemRes = a.getResourceId(AppResources.styleable.FileBrowser_FileBrowserSpinnerDropDownFolderItem, 0);
            if (dropDownItemRes == 0) {
                throw new RuntimeException("FileBrowserSpinnerDropDownFolderItem not specified!");
            }

        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(AppResources.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // The adapter has to exist before updateFolderStack, which notifies it. actionBar must
        // also be set first, because updateHomeIcon changes its indicator.
        folderAdapter = new FolderSpinnerAdapter(this, headerItemRes, folderNames, dropDownItemRes);
        updateFolderStack(actualFolder);

        setupSpinner();
    }

    @SuppressLint("NewApi")
    private void setupSpinner() {
        View customNav = LayoutInflater.from(this).inflate(AppResources.layout.file_browser_spinner, null);
        folderSpinner = (Spinner) customNav.findViewById(AppResources.id.folder_spinner);
        folderSpinner.setAdapter(folderAdapter);
        // The spinner points at the current folder before the listener is attached. If the
        // callback still fires for that entry, navigateTo ignores a path equal to actualFolder.
        folderSpinner.setSelection(indexOfFolder(actualFolder));

        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking an ancestor makes it the current folder. navigateTo's call to
                // updateFolderStack then drops the entries below it.
                navigateTo(folderAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        actionBar.setCustomView(customNav, layout);
        // The custom view holds the spinner, and DISPLAY_HOME_AS_UP shows the indicator that
        // updateHomeIcon switches.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * A single entry means the top level, where the home button leaves the browser, so the close
     * icon is shown there. Deeper levels show the up arrow.
     */
    private void updateHomeIcon() {
        if (folderNames.size() > 1) {
            actionBar.setHomeAsUpIndicator(AppResources.drawable.ic_navigate_up);
        } else {
            actionBar.setHomeAsUpIndicator(AppResources.drawable.ic_navigate_close);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
        } else if (item.getItemId() == AppResources.id.action_confirm) {
            confirmSelection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Because && binds tighter than ||, the browser closes with RESULT_CANCELED at "/" or at a
     * storage root when that is the only storage. At one of several roots it goes to the "/" list.
     * Anywhere else it opens the parent, e.g. /storage/x/DCIM opens /storage/x.
     */
    private void navigateUp() {
        if (actualFolder.equals(sdCardPath) && storages.size() == 1 || actualFolder
                .equals("/")) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (actualFolder.equals(sdCardPath)) {
            openFolder("/");
        } else {
            openFolder(new File(actualFolder).getParent());
        }
    }

    /**
     * Returns either the chosen folder or the selected file paths, and stores the last folder for
     * the current mode. apply writes the preferences asynchronously, so finish does not wait for
     * the disk.
     */
    private void confirmSelection() {
        SharedPreferences settings = getSharedPreferences("ru_mobmail_filemanager_browser_folders_names", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Intent resultIntent = new Intent();

        if (onlyFolder) {
            resultIntent.putExtra("EXT_FOLDER_FOR_SAVE", getResultFolder());
            editor.putString("ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_saving",
                    folderForSaving);
        } else {
            resultIntent.putStringArrayListExtra("EXT_FILE_SET", selectedFiles);
            editor.putString("ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_attachment",
                    folderForAttachment);
        }
        editor.apply();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * A saved "/" is the storage list, not a usable folder. In that case getResultFolder returns
     * the primary external storage directory instead.
     */
    private boolean isRootFolder() {
        return folderForSaving.equals("/");
    }

    private String getResultFolder() {
        if (isRootFolder()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return folderForSaving;
        }
    }

    @Override
    public void onBackPressed() {
        navigateUp();
    }

    /**
     * Only the value for the current mode is dropped when its folder no longer exists. The other
     * mode's value is kept as stored, even if it is stale.
     */
    private void loadSavedFolders() {
        SharedPreferences settings = getSharedPreferences("ru_mobmail_filemanager_browser_folders_names", MODE_PRIVATE);
        folderForAttachment = settings.getString(
                "ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_attachment", null);
        folderForSaving = settings.getString(
                "ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_saving", null);

        if (folderForAttachment != null && !new File(folderForAttachment).exists() && !onlyFolder) {
            folderForAttachment = null;

        }
        if (folderForSaving != null && !new File(folderForSaving).exists() && onlyFolder) {
            folderForSaving = null;

        }
    }

    /**
     * Does nothing for the folder already shown. Otherwise it rebuilds the stack, replaces the
     * fragment with one for the new path, and records actualFolder before committing.
     */
    private void navigateTo(String path) {
        if (!path.equals(actualFolder)) {
            ScrollSlideAnimator view = getScrollSlideAnimator();
            // Shows the scroll-slide animator again while keeping its secondary part as it
            // currently is.
            view.setVisible(true, view.isSecondaryShown());
            updateFolderStack(path);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            applyTransitionAnimations(transaction);
            if (onlyFolder) {
                transaction.replace(AppResources.id.fragment_container, ExternalDirectoryBrowserFragment.newInstance(path));
            } else {
                FileFilter fileFilter = getFileFilter();
                transaction.replace(AppResources.id.fragment_container, ExternalFileBrowserFragment.newInstance(path, fileFilter));
            }
            actualFolder = path;
            transaction.commit();
        }
    }

    protected void applyTransitionAnimations(FragmentTransaction transaction) {
        transaction.setCustomAnimations(AppResources.anim.enter, AppResources.anim.exit,
                AppResources.anim.pop_enter, AppResources.anim.pop_exit);
    }

    /**
     * Skips the rebuild when the path is already the last entry, which is the case when navigateTo
     * follows openFolder for the same path. Otherwise both lists are rebuilt: "/" gives a single
     * "/" entry, and any other path is split below its storage root.
     */
    public void updateFolderStack(String path) {
        if (!folderPaths.isEmpty() && indexOfFolder(path) == folderPaths.size() - 1) {
            return;
        }
        folderPaths.clear();
        folderNames.clear();
        // Re-reading the storages lets a change in mounted storage show up on the next rebuild.
        storages = PathUtils.getStorages();

        if (!path.equalsIgnoreCase("/")) {
            try {
                sdCardPath = findStorageRoot(path);
            } catch (RootNotFoundException e) {
                // When no root matches, the lists end up holding only "/", and the home icon is
                // left as it was.
                e.printStackTrace();
                showRootFallback();
                return;
            }

            buildFolderStack(path);
        } else {
            folderPaths.add("/");
            folderNames.add("/");
        }
        folderAdapter.notifyDataSetChanged();
        updateHomeIcon();
    }

    /**
     * Example with root /storage/x and path /storage/x/DCIM/Camera. The tokens are DCIM and
     * Camera. The walk fills paths with [/storage/x/DCIM, /storage/x/DCIM/Camera] and names with
     * [DCIM, Camera]. The root and "/" are then put in front, giving paths [/storage/x, …] and
     * names ["/", DCIM, Camera].
     */
    private void buildFolderStack(String path) {
        File rootFile = new File(path);
        // Removing the root leaves only the segments below it, which become the spinner labels.
        String commonPath = path.replace(sdCardPath, "");
        StringTokenizer tokenizer = new StringTokenizer(commonPath, File.separator);

        FolderLevel firstLevel = new FolderLevel(sdCardPath, rootFile, tokenizer);
        loadFolderLevel(path, firstLevel);

        // The storage root, and with several storages "/" before it, are prepended to the paths.
        // Names always get "/" at index 0, so with one storage the root itself is labelled "/",
        // and with several it is labelled by its folder name.
        folderPaths.add(0, sdCardPath);
        if (storages.size() > 1) {
            folderPaths.add(0, "/");
            folderNames.add(0, new File(sdCardPath).getName());
        }
        folderNames.add(0, "/");
    }

    /**
     * Each call adds one level and recurses one directory up, stopping when the segments run out
     * or the root is reached. The recursion depth equals the number of segments below the root.
     */
    @Analytics
    private void loadFolderLevel(String path, FolderLevel level) {
        if (level.hasMoreLevels()) {
            level.fillLevel(folderPaths, folderNames);
            loadFolderLevel(path, level.nextLevel());
        }
    }

    /**
     * Runs after updateFolderStack has already cleared both lists, so they end up with just "/".
     */
    private void showRootFallback() {
        folderPaths.add("/");
        folderNames.add("/");
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first root, in the map's iteration order, whose absolute path occurs anywhere in
     * path; the test uses contains, not a prefix check.
     */
    private String findStorageRoot(String path) throws RootNotFoundException {
        for (String ref : storages.keySet()) {
            if (path.contains(storages.get(ref).getAbsolutePath())) {
                return storages.get(ref).getAbsolutePath();
            }
        }

        throw new RootNotFoundException(
                "Root directory for '" + path + "' not found. All available storage locations are " + storages);
    }

    /**
     * Returns -1 when the path is not in the current stack.
     */
    public int indexOfFolder(String folderPath) {
        return folderPaths.indexOf(folderPath);
    }

    public String folderAt(int position) {
        return folderPaths.get(position);
    }

    /**
     * Rebuilds the stack for the path and then selects it. The spinner's listener reacts to the
     * new selection by calling navigateTo.
     */
    public void openFolder(String folderPath) {
        updateFolderStack(folderPath);
        folderSpinner.setSelection(indexOfFolder(folderPath));
    }

    /**
     * File.length is 0 for a missing file, so deleted selections add nothing to the total.
     */
    @Override
    protected long getTotalSize() {
        long size = 0;
        for (String path : selectedFiles) {
            size += new File(path).length();
        }
        return size;
    }

    /**
     * The value is held only in memory until confirmSelection writes it to preferences in file
     * mode.
     */
    public void setFolderForAttachment(String folderPath) {
        folderForAttachment = folderPath;
    }

    public void setFolderForSaving(String folderPath) {
        folderForSaving = folderPath;
    }

    @Override
    protected int getContainerId() {
        return AppResources.id.fragment_container;
    }

    /**
     * Checked exception thrown by findStorageRoot. updateFolderStack catches it and falls back to
     * the "/" entry.
     */
    static class RootNotFoundException extends Exception {
        private static final Log log = Log.getLog(RootNotFoundException.class);

        private RootNotFoundException() {
        }

        private RootNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * One step of the upward walk in buildFolderStack. Every level shares the same tokenizer, so
     * each fillLevel consumes the next segment name while currentFile moves one directory up.
     */
    static class FolderLevel {
        private String rootPath;
        private File currentFile;
        private StringTokenizer tokenizer;

        FolderLevel(String rootPath, File currentFile, StringTokenizer tokenizer) {
            this.rootPath = rootPath;
            this.currentFile = currentFile;
            this.tokenizer = tokenizer;
        }

        FolderLevel nextLevel() {
            return new FolderLevel(rootPath, currentFile.getParentFile(), tokenizer);
        }

        boolean hasMoreLevels() {
            // Stops when no segment is left or the walk has reached the storage root. For a path
            // equal to the root the tokenizer is empty, so no level is added.
            return tokenizer.hasMoreTokens() && !currentFile.getAbsolutePath().equals(rootPath);
        }

        void fillLevel(List<String> paths, List<String> names) {
            paths.add(0, currentFile.getAbsolutePath());
            // Paths are prepended but names appended, because the walk visits paths deepest first
            // and tokens top first. Both lists therefore come out top-down.
            names.add(tokenizer.nextToken());
        }
    }
}
