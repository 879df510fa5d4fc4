/*
 * Forwards ViewPager page events to PageChangeCallbacks and adds onPageSettled. Subclasses decide
 * which scroll states count as idle and which page is current.
 */
package unnamed;

import android.support.v4.view.ViewPager;

public abstract class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final PageChangeCallbacks listener;

    public PageChangeHandler(PageChangeCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        listener.onPageScrollStateChanged(state);

        // getSelectedPage is called only in a state the subclass marks as idle, and only after the
        // raw state change has been forwarded.
        if (isIdleState(state)) {
            listener.onPageSettled(getSelectedPage());
        }
    }

    /**
     * @return True, if {@link #getSelectedPage()} can be called safely.
     */
    public abstract boolean isIdleState(int state);

    public abstract int getSelectedPage();

    @Override
    public void onPageSelected(int position) {
        listener.onPageSelected(position);
    }

    public interface PageChangeCallbacks extends ViewPager.OnPageChangeListener {
        void onPageSettled(int position);
    }
}
