/*
 * Base for gallery grid fragments hosted by GalleryActivity. On attach it takes the host's bitmap
 * cache and a new controller, reads spacing and navigation icons from the theme, and sizes the
 * grid from the screen and the subclass's item size. Subclasses hand over their RecyclerView and
 * layout manager through setRecyclerView and addDecorations. Two decorations then add the theme
 * spacing and the host's list paddings to the first and last rows. While resumed, the fragment is
 * the host's current fragment and listens to its animator, re-adding a decoration on each frame so
 * item offsets are recomputed.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.AppResources;
import unnamed.BitmapMemoryCache;
import unnamed.MediaSource;
import unnamed.NavigationIcons;
import unnamed.SelectionController;

@LogConfig(logTag = "BaseGridFragment", logLevel = Level.V)
public abstract class GalleryBaseFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {
    private static final Log log = Log.getLog(GalleryBaseFragment.class);
    public GalleryParams params;
    private NavigationIcons drawables;
    private RecyclerView recyclerView;
    private GalleryBaseFragment.SpacingItemDecoration itemDecoration;
    private MediaSource controller;
    private BitmapMemoryCache dataSource;
    /**
     * Pixel gap added above the first grid row and below the last; it stays 0 until the theme is
     * read.
     */
    private int spacing = 0;

    /**
     * Given to the host as its select-all listener; a click clears the selection through the
     * subclass.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClearSelection();
        }
    };

    public abstract void onClearSelection();

    public abstract int getItemSize();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryActivity) {
            GalleryActivity activity = (GalleryActivity) context;
            setDataSource(activity.getDataSource());
            setController(activity.createController());
        }
    }

    protected void setDataSource(BitmapMemoryCache dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadDrawables();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering as an animator listener and as the current fragment happens only while
        // resumed. onPause removes the listener again, so only the visible fragment reacts to
        // frames.
        refreshController();
        GalleryActivity activity = (GalleryActivity) getActivity();
        activity.addAnimatorUpdateListener(this);
        activity.setCurrentFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GalleryActivity activity = (GalleryActivity) getActivity();
        activity.removeAnimatorUpdateListener(this);
    }

    protected void refreshController() {
        ((GalleryActivity) getActivity()).getScrollSlideAnimator().startWhenLaidOut();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must implement SelectionController, or these casts throw. Its selection state
        // is re-applied each time the fragment's view is set up.
        super.onActivityCreated(savedInstanceState);
        ((SelectionController) getActivity()).setSelectAllListener(clickListener);
        ((SelectionController) getActivity()).applySelection();
    }

    private void loadDrawables() {
        TypedArray a = null;

        try {
            a = getActivity().getTheme().obtainStyledAttributes(null, AppResources.styleable.GalleryGrid,
                                                                0, 0);
            int spacing = a.getDimensionPixelSize(AppResources.styleable.GalleryGrid_spacing, 0);
            setSpacing(spacing);
            // The icon set reads from the same TypedArray, so it has to be built before the array
            // is recycled in finally.
            drawables = new DrawableSet(getActivity(), a);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Screen width divided by the column count, rounded. Example: width 1080 and item size 300
     * give 3 columns and a result of 360.
     */
    public int getExactColumns() {
        return Math.round((float) getScreenSize()
                .x / getColumns());
    }

    /**
     * Integer division, so a leftover width is dropped: 1080 / 300 gives 3.
     */
    public int getColumns() {
        return getScreenSize().x / getItemSize();
    }

    /**
     * Same integer division on the height: 1920 / 300 gives 6 rows.
     */
    public int getRows() {
        return getScreenSize().y / getItemSize();
    }

    private Point getScreenSize() {
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * The spacing decoration is kept in a field so onAnimationUpdate can re-add it. RecyclerView
     * adds up the offsets of all decorations, so the first row's top becomes spacing plus the
     * host's top padding.
     */
    public void addDecorations(RecyclerView recyclerView, GridLayoutManager layoutManager, RecyclerView.Adapter
            adapter) {
        itemDecoration = new SpacingItemDecoration(layoutManager, adapter);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(new HeaderItemDecoration(layoutManager, adapter));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Keeps up to one screenful plus five views of view type 0 for reuse. With 6 rows and 3
        // columns that is 23.
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0,
                                                                    getRows() * getColumns() + 5);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * A detached fragment has no activity and does nothing. With an empty back stack the activity
     * finishes; otherwise the top entry is popped.
     */
    public void finishOrPopBack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            activity.finish();
        } else {
            fm.popBackStack();
            // Runs the pop at once instead of on a later main-thread pass.
            fm.executePendingTransactions();
        }
    }

    public MediaSource getController() {
        return controller;
    }

    public void setController(MediaSource controller) {
        this.controller = controller;
    }

    /**
     * Takes 70% of the cache's maximum size divided by cacheFactor. Example: a maximum of
     * 10,000,000 with factor 4 gives 2,500,000 and then 1,750,000.
     */
    public long calcCacheSize(int cacheFactor) {
        double k = dataSource.getMaxSize();
        double i = k / cacheFactor;
        return Math.round(i * 0.7);
    }

    public NavigationIcons getDrawables() {
        return drawables;
    }

    /**
     * Which media types a gallery shows. It is passed as a Serializable intent extra and fragment
     * argument, and can also be written to a Parcel.
     */
    public static class GalleryParams implements Parcelable, Serializable {
        public static final Parcelable.Creator<GalleryBaseFragment.GalleryParams> CREATOR = new Parcelable.Creator<GalleryBaseFragment
                .GalleryParams>() {
            @Override
            public GalleryBaseFragment.GalleryParams createFromParcel(Parcel source) {
                return new GalleryBaseFragment.GalleryParams(source);
            }

            @Override
            public GalleryBaseFragment.GalleryParams[] newArray(int size) {
                return new GalleryBaseFragment.GalleryParams[size];
            }
        };
        /**
         * A fixed ID keeps serialized params readable while the fields stay compatible.
         */
        private static final long serialVersionUID = -2928616125788409300L;
        private final boolean showVideo;
        private final boolean showImages;

        public GalleryParams(boolean showVideo, boolean showImages) {
            this.showVideo = showVideo;
            this.showImages = showImages;
        }

        public boolean isShowVideo() {
            return showVideo;
        }

        public boolean isShowImages() {
            return showImages;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each flag is one byte, video first and then images; the Parcel constructor must read
            // them in this same order.
            dest.writeByte(showVideo ? (byte) 1 : (byte) 0);
            dest.writeByte(showImages ? (byte) 1 : (byte) 0);
        }

        protected GalleryParams(Parcel in) {
            this.showVideo = in.readByte() != (byte) 0;
            this.showImages = in.readByte() != (byte) 0;
        }
    }

    /**
     * Navigation icons and their fallbacks, all read from the GalleryGrid theme style when the
     * fragment attaches.
     */
    static class DrawableSet implements NavigationIcons {
        private Drawable firstIcon;
        private Drawable secondIcon;
        private Drawable firstFallback;
        private Drawable secondFallback;

        DrawableSet(Context context, TypedArray a) {
            loadIcons(context, a);
        }

        private void loadIcons(Context context, TypedArray a) {
            firstIcon = VectorDrawableCompat.create(context.getResources(),
                                                    a.getResourceId(AppResources.styleable.GalleryGrid_firstIcon, 0),
                                                    context.getTheme());
            // When a fallback attribute is unset, the platform's transparent color is used, giving
            // an invisible drawable.
            firstFallback = ContextCompat.getDrawable(context,
                                                      a.getResourceId(AppResources.styleable.GalleryGrid_firstFallback, android.R.color.transparent));
            secondIcon = VectorDrawableCompat.create(context.getResources(),
                                                     a.getResourceId(AppResources.styleable.GalleryGrid_secondIcon, 0),
                                                     context.getTheme());
            secondFallback = ContextCompat.getDrawable(context,
                                                       a.getResourceId(AppResources.styleable.GalleryGrid_secondFallback, android.R.color.transparent));
        }

        @Override
        public Drawable getSecondFallback() {
            return secondFallback;
        }

        @Override
        public Drawable getSecondIcon() {
            return secondIcon;
        }

        @Override
        public Drawable getFirstFallback() {
            return firstFallback;
        }

        @Override
        public Drawable getFirstIcon() {
            return firstIcon;
        }
    }

    /**
     * Row tests shared by both decorations. Being inner classes, the decorations read the
     * fragment's spacing and activity.
     */
    class BaseItemDecoration extends RecyclerView.ItemDecoration {
        final GridLayoutManager layoutManager;
        final RecyclerView.Adapter<?> adapter;

        private BaseItemDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        /**
         * Example: 10 items in 3 columns leave a last row of 1. Position 9 has 10 − 9 = 1 item
         * left and is in the last row; position 8 has 2 and is not. With 9 items the last row
         * holds 3, so positions 6 to 8 qualify.
         */
        boolean isLastRow(int position) {
            int rest = adapter.getItemCount() % layoutManager.getSpanCount();
            int lastRowCount = rest == 0 ? layoutManager.getSpanCount() : rest;
            return adapter.getItemCount() - position <= lastRowCount;
        }

        /**
         * The first spanCount positions form the top row.
         */
        boolean isFirstRow(int position) {
            return position < layoutManager.getSpanCount();
        }
    }

    public class HeaderItemDecoration extends BaseItemDecoration {

        public HeaderItemDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildViewHolder(view).getAdapterPosition();
            outRect.left = 0;
            outRect.top = isFirstRow(position) ? getTopOffset() : 0;
            outRect.right = 0;
            outRect.bottom = isLastRow(position) ? getBottomOffset() : 0;
        }

        protected int getTopOffset() {
            // Offsets are read from the host on every call, so they follow its current paddings;
            // the host must be a GalleryActivity.
            return ((GalleryActivity) getActivity()).getListTopPadding();
        }

        protected int getBottomOffset() {
            return ((GalleryActivity) getActivity()).getListBottomPadding();
        }
    }

    public class SpacingItemDecoration extends BaseItemDecoration {

        public SpacingItemDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildViewHolder(view).getAdapterPosition();

            outRect.top = isFirstRow(position) ? spacing : 0;
            outRect.bottom = isLastRow(position) ? spacing : 0;
        }
    }
}
