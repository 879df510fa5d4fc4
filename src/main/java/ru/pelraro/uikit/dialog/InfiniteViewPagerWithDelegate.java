/*
 * Stands in for the infinite pager while the real, on-screen pager is another view. The adapter
 * and page listener are kept until setDelegate hands them on, and after that every call goes
 * straight to the delegate. setDelegate also jumps, without animation, to the index held in the
 * shared pager state, so that index must be in place before the delegate is set. Until then, reads
 * of the current item come from the pager state.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;

import com.antonyt.infiniteviewpager.InfiniteViewPager;

import unnamed.BaseCalendarDialog;

/**
 * The month pager of a calendar dialog as the dialog sees it: it keeps the pager state (the page
 * index and the month it shows) and passes paging to the on-screen pager it is given as delegate.
 */
public class InfiniteViewPagerWithDelegate extends InfiniteViewPager {

    private final BaseCalendarDialog.PagerState mPagerState;
    private DatePickerViewPager mDelegate;
    private PagerAdapter mAdapter;
    /**
     * Only the latest listener is held for a delegate set later.
     */
    private OnPageChangeListener mPageChangeListener;

    public InfiniteViewPagerWithDelegate(Context context, BaseCalendarDialog.PagerState pagerState) {
        super(context);
        mPagerState = pagerState;
    }

    public BaseCalendarDialog.PagerState getPagerState() {
        return mPagerState;
    }

    /**
     * The adapter and page listener go to the delegate; until one is set they wait here.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // super.setAdapter is never called, so this view itself never holds an adapter.
        mAdapter = adapter;
        if (mDelegate != null) {
            mDelegate.setAdapter(adapter);
        }
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mPageChangeListener = listener;
        if (mDelegate != null) {
            mDelegate.addOnPageChangeListener(listener);
        }
    }

    public void setDelegate(DatePickerViewPager delegate) {
        mDelegate = delegate;
        if (mAdapter != null) {
            delegate.setAdapter(mAdapter);
        }
        if (mPageChangeListener != null) {
            delegate.addOnPageChangeListener(mPageChangeListener);
        }
        delegate.setCurrentItem(mPagerState.getCurrentIndex(), false);
    }

    public DatePickerViewPager getDelegate() {
        return mDelegate;
    }

    @Override
    public void setCurrentItem(int item) {
        // With no delegate the call has no effect.
        if (mDelegate != null) {
            mDelegate.setCurrentItem(item);
        }
    }

    @Override
    public int getCurrentItem() {
        return mDelegate != null ? mDelegate.getCurrentItem() : mPagerState.getCurrentIndex();
    }
}
