/*
 * Loads media through MediaFilesLoader and passes the results to a subclass for display.
 * onActivityCreated starts, or reattaches to, a loader whose id and bucket filter come from
 * getBucketIds. Each delivered list is filtered by media type in place, selections whose files no
 * longer exist are cleared, then showFiles runs and the empty view is toggled. The host activity
 * must implement SelectionController<SelectedFileInfo>, and onDestroy decides whether the loader
 * survives.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GalleryLoaderFragment")
public abstract class GalleryLoaderFragment extends GalleryBaseFragment
        implements LoaderManager.LoaderCallbacks<List<MediaItem>> {

    private final Log log = Log.getLog(GalleryLoaderFragment.class);

    /**
     * Reflects the list after media-type filtering, updated on every delivery.
     */
    private boolean hasFiles = false;

    protected void startLoader() {
        getActivity().getSupportLoaderManager();
        LoaderManager.enableDebugLogging(false);
        // initLoader reuses an existing loader with the same id, so a recreated fragment receives
        // its cached list instead of querying again.
        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
    }

    private int getLoaderId() {
        // A null collection maps to id 0; otherwise equal bucket collections give the same
        // hashCode and reach the same loader.
        return getBucketIds() == null ? 0 : getBucketIds().hashCode();
    }

    protected void onFilesReset() {
    }

    @Nullable
    public View getEmptyView() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoader();
    }

    @Override
    public Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
        // getController() supplies the loader's MediaSource.
        return new MediaFilesLoader(getContext(), getController(), createBucketFilter());
    }

    @Nullable
    private MediaSource.BucketFilter createBucketFilter() {
        // A null or empty collection gives no filter, so the loader queries every item.
        return getBucketIds() == null || getBucketIds().isEmpty() ? null : new LoaderIdArray(getBucketIds());
    }

    @Override
    public void onDestroy() {
        if (shouldDestroyLoader()) {
            getActivity().getSupportLoaderManager().destroyLoader(getLoaderId());
        }
        super.onDestroy();
    }

    private boolean shouldDestroyLoader() {
        // && binds tighter than ||: a finishing activity always destroys the loader; otherwise it
        // is destroyed only outside a configuration change and only for a nonzero id. A rotation
        // therefore keeps every loader, and the id-0 loader is kept unless the activity finishes.
        return getActivity().isFinishing() || !getActivity().isChangingConfigurations() && getLoaderId() != 0;
    }

    @Override
    public void onLoadFinished(Loader<List<MediaItem>> loader, List<MediaItem> data) {
        deliverFiles(loader, data);
    }

    public void deliverFiles(Loader<List<MediaItem>> loader, List<MediaItem> data) {
        log.d("onLoadFinished: " + loader.getId());
        // Filtering first makes hasFiles false for, say, a list of only videos while videos are
        // hidden.
        filterByMediaType(data);
        hasFiles = !data.isEmpty();
        // Runs before showFiles, so the subclass sees the updated selection when it builds its
        // views.
        removeMissingFiles();
        showFiles(data);
        setEmptyVisibility(hasFiles ? View.GONE : View.VISIBLE);
    }

    private void removeMissingFiles() {
        if (getActivity() != null) {
            SelectionController<SelectedFileInfo> controller = (SelectionController<SelectedFileInfo>) getActivity();
            boolean hasDeletedFiles = false;
            // The loop walks a copy, so setItemSelected may change the controller's selection
            // while iterating.
            ArrayList<SelectedFileInfo> selectedItems = new ArrayList<SelectedFileInfo>(controller.getSelectedItems());
            for (SelectedFileInfo item : selectedItems) {
                if (!new File(item.getFilePath()).exists()) {
                    hasDeletedFiles = true;
                    controller.setItemSelected(item, false);
                }
            }
            // applySelection runs at most once per delivery, and only when something was
            // deselected.
            if (hasDeletedFiles) {
                controller.applySelection();
            }
        }
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    /**
     * Shows the loaded media list
     *
     * @param mediaItemList Media content list
     */
    public abstract void showFiles(List<MediaItem> mediaItemList);

    private void setEmptyVisibility(int visibility) {
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(visibility);
        }
    }

    @Nullable
    public abstract Collection<Long> getBucketIds();

    @Override
    public void onLoaderReset(Loader<List<MediaItem>> loader) {
        log.d("onLoadReset: " + loader.getId());
        onFilesReset();
    }

    /**
     * Filter input list by isShowImages() and isShowVideo()
     *
     * @param mediaItemList Input list with media files
     */
    protected void filterByMediaType(List<MediaItem> mediaItemList) {
        // A non-null duration marks an item as video; without params no item is removed.
        if (params != null) {
            Iterator<MediaItem> iterator = mediaItemList.iterator();
            while (iterator.hasNext()) {
                MediaItem mediaItem = iterator.next();
                if (mediaItem.getDuration() != null && !params.isShowVideo()) {
                    iterator.remove();
                } else if (mediaItem.getDuration() == null && !params.isShowImages()) {
                    iterator.remove();
                }
            }
        }
    }

    static class LoaderIdArray implements MediaSource.BucketFilter {

        private Long[] ids;

        LoaderIdArray(@NonNull Collection<Long> source) {
            // The ids are copied into an array when the filter is built; later changes to the
            // source collection do not reach it.
            ids = source.toArray(new Long[source.size()]);
        }

        @Override
        public Long[] getIds() {
            return ids;
        }
    }
}
