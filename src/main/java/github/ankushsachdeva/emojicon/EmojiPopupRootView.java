/*
 * Builds the emoji keyboard view: the constructor inflates a layout holding a ViewPager and a tab
 * bar, and setCategories then gives the pager one grid page per category and the bar one tab
 * button per category, followed by a spacer and a backspace button. Any page change, whether from
 * a swipe, a tab click or setCurrentPage, goes through onPageSelected. It marks the matching tab,
 * refreshes that page's adapter when it is refreshable and forwards the position. Emoji clicks
 * from every page adapter come back through onEmojiClick to the emoji listener. setCategories must
 * run before any page is selected, because onPageSelected reads tabViews.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import unnamed.BackspaceListener;
import unnamed.Emoji;
import unnamed.EmojiAdapter;
import unnamed.EmojiCategory;
import unnamed.EmojiListener;
import unnamed.EmojiconResources;
import unnamed.RefreshableEmojiAdapter;
import unnamed.RepeatingTouchListener;

/**
 * Emoji keyboard root layout
 */
public class EmojiPopupRootView extends RelativeLayout implements ViewPager.OnPageChangeListener,
        EmojiAdapter.EmojiClickListener {
    private ViewPager viewPager;
    private LinearLayout tabContainer;
    /**
     * One button per category, at the same index as its pager page; the backspace button is not
     * included, so the selection loop only touches category tabs.
     */
    private View[] tabViews;
    /**
     * Listeners are optional; events that arrive while one is unset are dropped.
     */
    @Nullable private EmojiListener emojiListener;
    @Nullable private BackspaceListener backspaceListener;
    @Nullable private PageSelectionListener pageSelectionListener;

    public EmojiPopupRootView(Context context) {
        this(context, null);
    }

    public EmojiPopupRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiPopupRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(EmojiconResources.layout.emoji_popup_root, this);
        viewPager = (ViewPager) findViewById(EmojiconResources.id.emoji_pager);
        // Registering this view keeps the tab highlight and the adapter refresh in step with every
        // page change.
        viewPager.setOnPageChangeListener(this);
        tabContainer = (LinearLayout) findViewById(EmojiconResources.id.emoji_tab_bar);
    }

    /**
     * 设置分类信息
     */
    public void setCategories(List<EmojiCategory> categories) {
        // The adapter builds pages lazily as the pager asks for them, so page adapters exist only
        // for live pages.
        viewPager.setAdapter(new EmojiPagerAdapter(categories));
        setupTabs(categories);
    }

    /**
     * 设置底部分类条
     */
    private void setupTabs(List<EmojiCategory> categories) {
        tabViews = new View[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            tabViews[i] = createTabButton(tabContainer, categories.get(i).getIconResId());
            // A final copy of the loop index is captured for the listener, so the third tab always
            // selects page 2.
            final int index = i;
            tabViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(index);
                }
            });

        }
        // The spacer sits after the category tabs and before the backspace button added next.
        LayoutInflater.from(getContext()).inflate(EmojiconResources.layout.emoji_tab_spacer, tabContainer);
        //删除键
        View backspaceButton = createTabButton(tabContainer, EmojiconResources.drawable.ic_emoji_backspace);
        // The backspace listener field is read when each repeat fires, so a listener set after
        // setCategories still receives the calls.
        backspaceButton.setOnTouchListener(new RepeatingTouchListener(1000, 50, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(view);
                }
            }
        }));
    }

    private View createTabButton(LinearLayout tabContainer, int icResId) {
        // Inflating with attachToRoot false returns the button itself with the container's layout
        // params, so it has to be added explicitly on the next line.
        ImageButton button = (ImageButton) LayoutInflater.from(getContext())
                .inflate(EmojiconResources.layout.emoji_tab_button, tabContainer, false);
        tabContainer.addView(button);
        button.setImageDrawable(getContext().getResources().getDrawable(icResId));
        return button;
    }

    public void setCurrentPage(int page) {
        // ViewPager does not report a page change when the requested page is already current, so
        // onPageSelected is called directly to still sync tabs and refresh the adapter.
        if (page == viewPager.getCurrentItem()) {
            onPageSelected(page);
        } else {
            viewPager.setCurrentItem(page);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
        EmojiPagerAdapter pagerAdapter = (EmojiPagerAdapter) viewPager.getAdapter();
        // This is null when the page at this position has not been created or was destroyed;
        // instanceof is then false and the refresh is skipped.
        EmojiAdapter emojiAdapter = pagerAdapter.getEmojiAdapter(position);
        if (emojiAdapter instanceof RefreshableEmojiAdapter) {
            ((RefreshableEmojiAdapter) emojiAdapter).refresh();
        }
        if (pageSelectionListener != null) {
            pageSelectionListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onEmojiClick(Emoji emoji) {
        if (emojiListener != null) {
            emojiListener.onEmojiSelected(emoji);
        }
    }

    public void setEmojiListener(EmojiListener listener) {
        this.emojiListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        this.backspaceListener = listener;
    }

    public void setPageSelectionListener(PageSelectionListener listener) {
        this.pageSelectionListener = listener;
    }

    class EmojiPagerAdapter extends PagerAdapter {
        private final List<EmojiCategory> categories;
        /**
         * Keyed by page position; entries are added in createPage and removed in destroyItem, so
         * it holds only pages the pager currently keeps.
         */
        private final SparseArray<EmojiAdapter> emojiAdapters = new SparseArray<>();

        public EmojiPagerAdapter(List<EmojiCategory> categories) {
            this.categories = categories;
        }

        public EmojiAdapter getEmojiAdapter(int position) {
            return emojiAdapters.get(position);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the GridView returned by instantiateItem, so identity decides
            // the match.
            return o == view;
        }

        /**
         * Adds the grid to the container itself and makes this root view the click listener of the
         * category's new adapter.
         */
        public GridView createPage(ViewGroup container, int position) {
            GridView gridView = (GridView) LayoutInflater.from(getContext())
                    .inflate(EmojiconResources.layout.emoji_grid, container, false);
            container.addView(gridView);
            EmojiAdapter emojiAdapter = categories.get(position).createAdapter(getContext());
            gridView.setAdapter(emojiAdapter);
            emojiAdapter.setOnEmojiClickListener(EmojiPopupRootView.this);
            emojiAdapters.put(position, emojiAdapter);
            return gridView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removing the adapter makes getEmojiAdapter return null for this position until the
            // page is created again.
            emojiAdapters.remove(position);
        }
    }

    public interface PageSelectionListener {
        void onPageSelected(int position);
    }
}
