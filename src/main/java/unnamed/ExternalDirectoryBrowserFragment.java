/*
 * Lets the user pick a folder by listing only the subdirectories of the current directory, sorted
 * by File.compareTo, and passing a tapped entry's absolute path to the host activity. It keeps its
 * own currentDirectory. The overridden setCurrentFolder fills it when the base onCreate runs, and
 * a saved value replaces it afterwards. View setup reuses the base helpers but skips the
 * select-all wiring. The directory goes to the activity through setFolderForSaving.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalDirectoryBrowserFragment")
public class ExternalDirectoryBrowserFragment extends ExternalFileBrowserFragment {

    private static final Log log = Log.getLog(ExternalDirectoryBrowserFragment.class);

    /**
     * Puts the start path in the arguments. With a null path, the base onCreate picks a default
     * through setCurrentFolder. No file filter is stored, because the overridden loadFiles applies
     * its own directory filter.
     */
    public static ExternalFileBrowserFragment newInstance(String pathToExpand) {
        ExternalFileBrowserFragment fragment = new ExternalDirectoryBrowserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FOLDER_PATH, pathToExpand);
        fragment.setArguments(args);
        return fragment;
    }


    private String currentDirectory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set currentDirectory from the arguments through the
        // overridden setCurrentFolder. A saved value stored under the same key the base class uses
        // takes precedence here.
        if(savedInstanceState!= null) {
            currentDirectory = savedInstanceState.getString("current_folder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).setFolderForSaving(currentDirectory);
        View view = inflater.inflate(AppResources.layout.file_browser_fragment, container, false);
        readStyleAttributes();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(AppResources.id.recycler_view);
        setupRecyclerView(recyclerView);
        // The adapter starts empty. It must exist before initBrowserState wraps it and before
        // loadFiles fills it.
        adapter = new FileListAdapter(getActivity(), new File[0]);
        recyclerView.setAdapter(adapter);
        initBrowserState();
        // emptyView has to be assigned before loadFiles, which toggles its visibility.
        emptyView = view.findViewById(AppResources.id.empty_view);
        loadFiles();
        return view;
    }

    @Override
    protected void onFileClicked(File file) {
        pathCallback.onPathChosen(file.getAbsolutePath());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This runs after super, so it replaces the base class's entry under the same key.
        outState.putString("current_folder", currentDirectory);
    }

    @Override
    protected void setCurrentFolder(String path) {
        // With no path and several roots, "/" stands for a virtual root that lists the roots. With
        // one root, the "sdCard" entry is the start.
        if(path == null && rootFolders.size() > 1) {
            currentDirectory = "/";
        } else if(path == null) {
            currentDirectory = rootFolders.get("sdCard").getAbsolutePath();
        } else {
            currentDirectory = path;
        }
    }

    @Override
    protected void loadFiles() {
        File file;
        // At the virtual root with several roots, the rows are the roots themselves in map order,
        // unsorted, and the empty view is left as it was.
        if(currentDirectory.equalsIgnoreCase("/")) {
            if(rootFolders.size() > 1) {

                File[] rootFilesArray = rootFolders.values().toArray(new File[rootFolders.size()]);
                adapter.setFiles(rootFilesArray);
                return;
            } else {
                file = rootFolders.get("sdCard");
            }
        } else {
            file = new File(currentDirectory);
        }

        // listFiles returns null when the path cannot be listed as a directory, and that case
        // shows the empty view just like an empty folder.
        File[] files = listDirectories(file);
        if(files == null || files.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            // Plain path-name ordering; unlike the base class there is no directories-first rule,
            // since only directories are listed.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareFiles(lhs, rhs);
                }

                protected int compareFiles(File lhs, File rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            adapter.setFiles(files);
        }
    }

    /**
     * Keeps only entries whose isDirectory is true, so regular files never reach the adapter.
     */
    private File[] listDirectories(File file) {
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    /**
     * The base class re-adds its spacing decoration on each animation frame; this variant rebinds
     * all rows instead.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        adapter.notifyDataSetChanged();
    }
}
