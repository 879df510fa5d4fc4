package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import unnamed.SlidingTabStrip;

/**
 * Tab indicator which follows the scroll progress of the pages supplied by a {@link TabAdapter}.
 * <p>
 * Tabs are created from the adapter set via {@link #setAdapter(TabAdapter)}.
 * <p>
 * The colors can be customized via the {@link TabColorizer} interface, set with
 * {@link #setCustomTabColorizer(TabColorizer)}.
 * <p>
 * The views used as tabs can be customized by calling {@link #setTitleViewIds(int, int)},
 * providing the id of your layout resource, and the id of the {@link TextView} within your layout
 * resource.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private TabAdapter mAdapter;

    private int mTabViewLayoutId;
    private int mTabViewTextId;

    private final SlidingTabStrip mTabStrip;

    private int mScrollOffset;

    private ViewPager.OnPageChangeListener mPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // An offset of 24 dp keeps a little of the previous tab visible when the strip scrolls to
        // a tab.
        mScrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * @param tabColorizer the tab colorizer
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setTabColorizer(tabColorizer);
    }

    /**
     * Sets the layout to be inflated for each tab and the id of the {@link TextView}
     * in it which shows the title.
     *
     * @param layoutResId Layout id to be inflated
     * @param textViewId id of the {@link TextView} in the inflated view
     */
    public void setTitleViewIds(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextId = textViewId;
    }

    public void setAdapter(TabAdapter adapter) {
        // Old tabs are cleared even when the adapter is null. A listener is added to each new
        // adapter, and none is ever removed from an earlier one.
        mTabStrip.removeAllViews();
        mAdapter = adapter;
        if(mAdapter != null) {
            mAdapter.addPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setTitleViewIds(int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        // If we're running on Honeycomb or newer, then we can use the Theme's
        // selectableItemBackground to ensure that the View has a pressed state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        // If we're running on ICS or newer, enable all-caps to match the Action Bar tab style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textView.setAllCaps(true);
        }

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final TabClickListener tabClickListener = new TabClickListener();

        TextView titleView;
        View customTabView;
        // One tab is created per page. Tab indexes match page positions, and the click and scroll
        // code depends on that.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            customTabView = null;
            titleView = null;
            if (mTabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                customTabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId,
                        mTabStrip, false);
                // The text view id may be absent from the layout; the code then falls back to the
                // root view if that is a TextView.
                titleView = (TextView) customTabView.findViewById(mTabViewTextId);
            }

            if (customTabView == null) {
                customTabView = createDefaultTabView(getContext());
            }

            // If neither a custom layout nor a title view is found, the tab stays without a title.
            if (titleView == null && TextView.class.isInstance(customTabView)) {
                titleView = (TextView) customTabView;
            }

            if(titleView != null) {
                titleView.setText(mAdapter.getPageTitle(i));
            }

            customTabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(customTabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Now that the tab strip has been fully populated, and it's been measure/laid out we can
        // scroll to the correct position immediately
        if (mAdapter != null) {
            scrollToTab(mAdapter.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Positions outside the current tabs are ignored, for example during adapter changes.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls flush to 0, while every other position keeps the
            // offset.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mScrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public interface TabAdapter {
        void addPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener);
        int getCurrentItem();
        void setCurrentItem(int item);
        int getCount();
        String getPageTitle(int position);
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

        /**
         * @return return the color of the divider drawn after {@code position}.
         */
        int getDividerColor(int position);

    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.setSelection(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // The scroll follows the swipe in proportion to the tab width. Half a swipe across a
            // 200 px tab adds 100 px.
            int extraOffset = (selectedTitle != null) ? (int)(positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag onPageScrolled already moves the strip, so here the strip is updated
            // only for programmatic changes made while idle.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.setSelection(position, 0f);
                scrollToTab(position, 0);
            }

            if (mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Children are matched by identity because the single shared listener serves every
                // tab.
                if (v == mTabStrip.getChildAt(i)) {
                    mAdapter.setCurrentItem(i);
                    return;
                }
            }
        }
    }

}
