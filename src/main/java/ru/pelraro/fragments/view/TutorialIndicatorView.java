/*
 * Page indicator for a ViewPager, drawn as a RecyclerView with one inflated item per page.
 * setPager sizes the adapter from the pager adapter's count at the moment of the call. setPager
 * does not register this view with the pager, so it must also be added as the pager's page-change
 * listener. It must be called before the first page selection, because onPageSelected uses the
 * adapter it creates. Selection is shown through each item view's selected state.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tormail.mail.ru.R;

public class TutorialIndicatorView extends RecyclerView implements ViewPager.OnPageChangeListener {

    private IndicatorAdapter indicatorAdapter;

    public TutorialIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(ViewPager pager) {
        // The page count is read once, so later changes to the pager's page count are not
        // reflected until setPager is called again.
        indicatorAdapter = new IndicatorAdapter(getContext(), pager.getAdapter().getCount());
        setAdapter(indicatorAdapter);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        indicatorAdapter.setSelectedPosition(position);
        // A full refresh rebinds every item, which clears the old selection and sets the new one
        // in one pass.
        indicatorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    private static class IndicatorViewHolder extends ViewHolder {

        public IndicatorViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static class IndicatorAdapter extends Adapter<IndicatorViewHolder> {

        private final int itemCount;
        private final LayoutInflater inflater;
        /**
         * Starting at 0 marks the first page as selected before any page-change callback arrives.
         */
        private int selectedPosition = 0;

        private IndicatorAdapter(final Context context, final int itemCount) {
            this.itemCount = itemCount;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public IndicatorViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            final View itemView = inflater.inflate(R.layout.tutorial_indicator_item, parent, false);
            return new IndicatorViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final IndicatorViewHolder holder, final int position) {
            // Every bind sets the state explicitly, so a recycled view cannot keep a stale
            // selection.
            holder.itemView.setSelected(position == selectedPosition);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        public void setSelectedPosition(final int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }
    }
}
