/*
 * Base activity for pickers. It keeps the chosen items in selectedFiles, restores them after
 * recreation, and mirrors them in the toolbar subtitle and options menu. Fragments change the
 * selection through setItemSelected and then call applySelection, which has BrowserController
 * rewrite the subtitle and rebuild the menu. setupViews links the list container and toolbar in a
 * ScrollSlideAnimator. Its secondary animator forwards each frame of a slide to the listeners
 * registered here. Subclasses supply the container id, the total size, and what happens when an
 * item is chosen.
 */
package ru.pelraro.filemanager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tormail.mail.ru.R;

import unnamed.AppResources;
import unnamed.ExternalFileBrowserFragment;
import unnamed.PathCallback;
import unnamed.PathUtils;
import unnamed.ScrollSlideAnimator;
import unnamed.SelectionController;
import unnamed.TranslationSlideAnimator;

/**
 * Base of the file and media pickers: it keeps the selection (paths or media items), shows its
 * count and size in the toolbar, offers "confirm" once something is selected, and slides the
 * toolbar away while the list scrolls down.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseBrowser<T> extends AppCompatActivity implements SelectionController<T>, PathCallback {

    /**
     * Bundle key for the selection that is kept across recreation.
     */
    private static final String STATE_SELECTED = "base_browser_selected_files";
    /**
     * Passed to the slide animator as the length of each toolbar slide.
     */
    private static final int SLIDE_DURATION = 200;

    /**
     * Items must be Serializable for onSaveInstanceState to write the list; setItemSelected keeps
     * duplicates out.
     */
    protected ArrayList<T> selectedFiles = new ArrayList<>();

    private ScrollSlideAnimator mScrollSlideAnimator;
    private final BrowserVisibilityController mVisibilityController = new BrowserVisibilityController();
    /**
     * Listeners are copied into each slide animator when it is created, not into ones already
     * built.
     */
    private final List<ValueAnimator.AnimatorUpdateListener> mAnimatorUpdateListeners = new ArrayList<>();
    private final BrowserController mBrowserController = new BrowserController();
    /**
     * Both this listener and mSelectAllVisible are needed for the select-all item to show.
     */
    private View.OnClickListener mSelectAllListener;
    private boolean mSelectAllVisible;
    private boolean mFolderOpened;

    protected abstract int getContainerId();

    protected abstract long getTotalSize();

    public abstract void onItemChosen(Object data);

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is replaced only when one was saved; otherwise the empty list from the field
        // stays.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_SELECTED) != null) {
            selectedFiles = (ArrayList<T>) savedInstanceState.getSerializable(STATE_SELECTED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED, (Serializable) selectedFiles);
    }

    /**
     * Ties the toolbar to the list container: it slides up when the list scrolls down.
     */
    protected void setupViews() {
        // Needs the content view in place, since both views are looked up by id. Until this runs,
        // getScrollSlideAnimator returns null.
        View container = findViewById(getContainerId());
        View toolbar = findViewById(AppResources.id.toolbar);
        mScrollSlideAnimator = TranslationSlideAnimator.create(container, toolbar, SLIDE_DURATION);
        // The notifier's animators run beside the toolbar slide and animate no view themselves.
        mScrollSlideAnimator.addSecondaryAnimator(new UpdateNotifier());
    }

    public ScrollSlideAnimator getScrollSlideAnimator() {
        return mScrollSlideAnimator;
    }

    public ScrollSlideAnimator.VisibilityController getVisibilityController() {
        return mVisibilityController;
    }

    public void addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        // Duplicates are kept, and each copy is called on every frame.
        mAnimatorUpdateListeners.add(listener);
    }

    public void removeAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        // Removes one copy only; animators already built keep the listener.
        mAnimatorUpdateListeners.remove(listener);
    }

    /**
     * The toolbar sits above the list, so the list needs no room of its own for it.
     */
    public int getListTopOffset() {
        return 0;
    }

    public int getListBottomOffset() {
        return 0;
    }

    public int getListTopPadding() {
        return 0;
    }

    public int getListBottomPadding() {
        return 0;
    }

    /**
     * One item only when the caller asked for a single one (EXT_SELECTION_COUNT = 1).
     */
    public boolean isMultiSelectEnabled() {
        // A missing extra reads as 0, so multi-select is on unless exactly 1 is asked for. For
        // example, 0 or 5 gives true and 1 gives false.
        return getIntent().getIntExtra("EXT_SELECTION_COUNT", 0) != 1;
    }

    public boolean isMultiSelectMode() {
        // Gives the same answer as isMultiSelectEnabled, as isSelectAllEnabled does.
        return isMultiSelectEnabled();
    }

    public boolean isSelectAllEnabled() {
        return isMultiSelectEnabled();
    }

    /**
     * Select-all applies to the items of an open folder, not to the folder list.
     */
    public void setFolderOpened(boolean folderOpened) {
        mFolderOpened = folderOpened;
        // Rebuilds the menu so that onPrepareOptionsMenu runs again.
        invalidateOptionsMenu();
    }

    public boolean isFolderOpened() {
        return mFolderOpened;
    }

    public BrowserController getBrowserController() {
        return mBrowserController;
    }

    public void onBrowserResumed(ExternalFileBrowserFragment fragment) {
        // While active, refresh also rewrites the subtitle; a paused browser leaves the subtitle
        // alone.
        mBrowserController.setActive(true);
    }

    public void onBrowserPaused(ExternalFileBrowserFragment fragment) {
        mBrowserController.setActive(false);
    }

    @Override
    public void onPathChosen(Object path) {
        // Paths and items reach the subclass through the same method.
        onItemChosen(path);
    }

    // ---- selection

    @Override
    public void applySelection() {
        // Call this after changing the selection; setItemSelected does not refresh on its own.
        mBrowserController.refresh();
    }

    @Override
    public void setItemSelected(T id, boolean isSelected) {
        if (isSelected) {
            // contains uses equals, so an equal item counts as already selected.
            if (!selectedFiles.contains(id)) {
                selectedFiles.add(id);
            }
        } else {
            // Removes the first equal item; an item that isn't selected is ignored.
            selectedFiles.remove(id);
        }
    }

    @Override
    public boolean isItemSelected(T id) {
        return selectedFiles.contains(id);
    }

    @Override
    public List<T> getSelectedItems() {
        // Returns the live list, not a copy, so changes made through it skip the refresh.
        return selectedFiles;
    }

    @Override
    public void setSelectAllVisible(boolean visible) {
        mSelectAllVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public void setSelectAllListener(View.OnClickListener listener) {
        mSelectAllListener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always added; onPrepareOptionsMenu decides whether select-all shows and
        // whether confirm is enabled.
        menu.add(Menu.NONE, android.R.id.selectAll, Menu.NONE, android.R.string.selectAll)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, AppResources.id.action_confirm, Menu.NONE, R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select-all shows only when it is marked visible and a listener is set.
        menu.findItem(android.R.id.selectAll).setVisible(mSelectAllVisible && mSelectAllListener != null);
        // Confirm is enabled with any selection, or with none when the intent's extra_only_folder
        // flag is true.
        menu.findItem(AppResources.id.action_confirm).setEnabled(!selectedFiles.isEmpty()
                || getIntent().getBooleanExtra("extra_only_folder", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.selectAll && mSelectAllListener != null) {
            // The listener receives a null view.
            mSelectAllListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows how many items are selected and their size, and updates the confirm action.
     */
    public class BrowserController {

        /**
         * Starts active, so refreshes made before any browser resumes still reach the subtitle.
         */
        private boolean mActive = true;

        void setActive(boolean active) {
            mActive = active;
        }

        public void refresh() {
            ActionBar actionBar = getSupportActionBar();
            // The subtitle reads like "3 · " followed by the formatted total size, and is cleared
            // when nothing is selected. The menu is rebuilt even while inactive.
            if (mActive && actionBar != null) {
                actionBar.setSubtitle(selectedFiles.isEmpty() ? null
                        : selectedFiles.size() + " · " + PathUtils.formatFileSize(getTotalSize()));
            }
            invalidateOptionsMenu();
        }
    }

    private class BrowserVisibilityController extends ScrollSlideAnimator.ListenerGroup {
        @Override
        public void setVisible(boolean barVisible) {
            if (mScrollSlideAnimator != null) {
                // Changes only the bar and keeps the secondary animator's current shown state.
                // Does nothing before setupViews.
                mScrollSlideAnimator.setVisible(barVisible, mScrollSlideAnimator.isSecondaryShown());
            }
        }
    }

    /**
     * Lets the lists follow the toolbar's slide frame by frame.
     */
    private class UpdateNotifier implements ScrollSlideAnimator.AnimatorFactory {

        @NonNull
        @Override
        public Animator createShowAnimator(int duration) {
            return create(duration);
        }

        @NonNull
        @Override
        public Animator createHideAnimator(int duration) {
            return create(duration);
        }

        private Animator create(int duration) {
            // Animates from 0 to 1 only to drive the listeners on every frame of the slide.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            // Iterates over a copy, so listeners added or removed meanwhile cannot disturb the
            // loop; such changes miss this animator.
            for (ValueAnimator.AnimatorUpdateListener listener : new ArrayList<>(mAnimatorUpdateListeners)) {
                animator.addUpdateListener(listener);
            }
            return animator;
        }
    }

    /**
     * Bars may slide away only while the list has more than fits on the screen.
     */
    public static class ListVisibilityListener implements ScrollSlideAnimator.Completable {

        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView.Adapter<?> mAdapter;

        public ListVisibilityListener(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            mLayoutManager = layoutManager;
            mAdapter = adapter;
        }

        @Override
        public boolean isComplete() {
            // With 10 items: all of 0 to 9 fully shown gives false, while 0 to 6 gives true since
            // 6 < 9. With no item fully shown, both finders return -1, and -1 < 9 gives true. An
            // empty list always gives false.
            int count = mAdapter.getItemCount();
            return count > 0 && (mLayoutManager.findFirstCompletelyVisibleItemPosition() > 0
                    || mLayoutManager.findLastCompletelyVisibleItemPosition() < count - 1);
        }
    }

    public static class GridSlideListener extends ListVisibilityListener {
        /**
         * Adds nothing to ListVisibilityListener; the same check applies.
         */
        public GridSlideListener(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }
    }

    public static class ScrollHelper extends ListVisibilityListener {
        /**
         * Adds nothing to ListVisibilityListener; the same check applies.
         */
        public ScrollHelper(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }
    }
}
