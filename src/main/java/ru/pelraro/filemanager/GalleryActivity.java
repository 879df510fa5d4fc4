/*
 * Abstract gallery picker: it shows media-folder fragments in a container, lets the user select
 * files, and returns the paths of those still on disk as the activity result. Subclasses supply
 * the bitmap cache. That cache becomes the listener of the shared thumbnail loader on create and
 * backs each fragment's controller through createController. The first fragment is committed
 * without a back stack entry and later ones with one. Cancelling from a pushed fragment therefore
 * pops back, and cancelling from the first one finishes the activity.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AppResources;
import unnamed.BitmapMemoryCache;
import unnamed.BitmapTransformation;
import unnamed.GalleryBrowserFoldersFragment;
import unnamed.GalleryControllerFactory;
import unnamed.MediaSource;
import unnamed.ThumbnailLoader;

@LogConfig(logTag = "GalleryBrowserActivity", logLevel = Level.V)
public abstract class GalleryActivity extends BaseBrowser<SelectedFileInfo> {
    private static final Log log = Log.getLog(GalleryActivity.class);
    /**
     * Set by each fragment in its onResume, so the toolbar's home action applies to the fragment
     * in front. It is null until the first fragment resumes.
     */
    private GalleryBaseFragment currentFragment;

    public abstract BitmapMemoryCache getDataSource();

    @Override
    public void onItemChosen(Object data) {
        GalleryBrowserFoldersFragment.MediaFolderData item = (GalleryBrowserFoldersFragment.MediaFolderData) data;
        showMedia(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.gallery_activity);
        // On recreation the fragment manager restores the shown fragment, so the initial one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showInitialMedia();
        }
        setupViews();
        setupToolbar();

        // The loader is a single shared instance. Its listener is pointed at this activity's
        // cache, and the cast on null selects the BitmapTransformation overload to clear the
        // transformation.
        ThumbnailLoader loader = AsyncThumbnailLoaderImpl.getInstance(getApplicationContext());
        loader.setThumbnailListener(getDataSource());
        loader.setTransformation((BitmapTransformation) null);
    }

    /**
     * Called by every GalleryBaseFragment when it attaches, so each fragment gets its own
     * MediaSource over the shared cache.
     */
    protected MediaSource createController() {
        return GalleryControllerFactory.create(getApplicationContext(), getDataSource());
    }

    @Override
    protected int getContainerId() {
        return AppResources.id.gallery_container;
    }

    public void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(AppResources.id.toolbar));
    }

    public void setCurrentFragment(GalleryBaseFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelSelection();
        } else if (item.getItemId() == AppResources.id.action_confirm) {
            confirmSelection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The result is set to RESULT_CANCELED first. The current fragment then pops the back stack,
     * or finishes the activity when the stack is empty. With no current fragment the activity
     * stays open.
     */
    private void cancelSelection() {
        setResult(RESULT_CANCELED);
        if (currentFragment != null) {
            currentFragment.finishOrPopBack();
        }
    }

    private void confirmSelection() {
        Intent resultIntent = new Intent();
        // Only files that still exist on disk are returned
        HashSet<String> resultSet = new HashSet<>(selectedFiles.size());
        for (SelectedFileInfo fileInfo : selectedFiles) {
            String path = fileInfo.getFilePath();
            if (new File(path).exists()) {
                resultSet.add(path);
            }
        }
        // The HashSet drops duplicate paths and is sent as a Serializable extra.
        resultIntent.putExtra("EXT_FILE_SET", resultSet);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public long getTotalSize() {
        long size = 0;
        for (SelectedFileInfo fileInfo : selectedFiles) {
            String path = fileInfo.getFilePath();
            size += new File(path).length();
        }
        return size;
    }

    /**
     * Hands over a copy and empties the shared selection. The caller owns the returned list, and a
     * second call gets an empty one.
     */
    List<SelectedFileInfo> takeSelectedFiles() {
        ArrayList<SelectedFileInfo> fileInfos = new ArrayList<>(selectedFiles);
        selectedFiles.clear();
        return fileInfos;
    }

    /**
     * The header folder is the starting view. It is not put on the back stack, so home there
     * finishes the activity.
     */
    private void showInitialMedia() {
        GalleryBrowserFoldersFragment.MediaFolderData browserFoldersData =
                GalleryBrowserFoldersFragment.createHeaderFolder(getApplicationContext());
        replaceFragment(buildMediaFragment(browserFoldersData), false);
    }

    public void showMedia(GalleryBrowserFoldersFragment.MediaFolderData item) {
        // Added to the back stack, so home or back returns to the fragment shown before.
        replaceFragment(buildMediaFragment(item), true);
        getScrollSlideAnimator().setVisible(true, false);
    }

    private GalleryMediaFragment buildMediaFragment(GalleryBrowserFoldersFragment.MediaFolderData item) {
        GalleryMediaFragment mediaFragment = newMediaFragment();
        mediaFragment.setFolderData(item.toFolderData());
        // When the intent carries gallery params, they are passed to the fragment as arguments
        // under the same key.
        if (getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null) {
            GalleryBaseFragment.GalleryParams params = (GalleryBaseFragment.GalleryParams) getIntent()
                    .getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
            Bundle args = new Bundle(1);
            args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
            mediaFragment.setArguments(args);
        }

        return mediaFragment;
    }

    public void replaceFragment(Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        applyTransitionAnimations(transaction);
        transaction.replace(getContainerId(), fragment);
        if (addToStack) {
            transaction.addToBackStack(null);
        }
        // Commits even after the activity state has been saved; such a change can be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    protected void applyTransitionAnimations(FragmentTransaction transaction) {
        transaction.setCustomAnimations(AppResources.anim.enter, AppResources.anim.exit,
                AppResources.anim.pop_enter, AppResources.anim.pop_exit);
    }

    /**
     * Hook for subclasses to supply their own media fragment type; buildMediaFragment creates
     * every fragment through it.
     */
    public GalleryMediaFragment newMediaFragment() {
        return new GalleryMediaFragment();
    }

    protected GalleryBrowserFoldersFragment createGalleryRequest(GalleryBaseFragment.GalleryParams params) {
        return GalleryBrowserFoldersFragment.newInstance(params);
    }
}
