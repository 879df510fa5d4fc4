/*
 * Popup listing attach actions, sized to its items and to the padding of the popup background. The
 * constructor inflates a list bound to an AttachActionAdapter, sets touch and focus flags and
 * registers a layout listener that tracks the root height and how much of it lies outside the
 * visible frame. Width is the widest item plus horizontal padding, clamped between minimum and
 * maximum dimensions; height is the item count times a fixed item height plus vertical padding.
 * Dismissing releases the listeners and content view once, with a null contentGroup marking that
 * this has happened.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

import tormail.mail.ru.R;

public class OverflowPopupWindow<T extends ActionsDialogFragment.AttachAction> extends PopupWindow {

    /**
     * Records the root height and the part of it outside the visible frame; for example a 1920 px
     * root with a 1100 px visible frame gives 820.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View rootView = getContentView().getRootView();
            rootView.getWindowVisibleDisplayFrame(r);
            rootHeight = rootView.getRootView().getHeight();
            keyboardHeight = rootHeight - (r.bottom - r.top);
        }
    };

    private ViewGroup contentGroup;

    private int rootHeight;
    private int keyboardHeight;
    private AttachActionAdapter adapter;

    public OverflowPopupWindow(Context context, List<T> attachActions, AdapterView.OnItemClickListener listener) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Must run first: setting the click listener and computing the size both need contentGroup
        // and the adapter created here.
        this.contentGroup = createContentView(context, R.layout.list_popup_content, attachActions);
        setContentView(contentGroup);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        // Registered on the content root's observer and removed again in dismiss.
        getContentView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setTouchInterceptor(new OutsideTouchListener());
        setOnItemClickListener(listener);
        setHeight(computeHeight(context));
        setWidth(computeWidth(context));
    }

    protected ViewGroup createContentView(Context context, int layout, List<T> actionList) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
        // The adapter gets the application context, not the passed one.
        adapter = new AttachActionAdapter(context.getApplicationContext(), actionList);
        ListView listView = (ListView) contentView.findViewById(R.id.popup_list);
        listView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null check makes cleanup run only once; after it, getListView and
        // setOnItemClickListener can no longer be used because contentGroup is null.
        if (contentGroup != null) {
            setContentView(null);
            // Still works after the content view is cleared, because getListView searches
            // contentGroup directly.
            getListView().setOnItemClickListener(null);
            contentGroup.setOnTouchListener(null);
            setTouchInterceptor(null);
            LayoutListenerUtils.removeOnGlobalLayoutListener(contentGroup.getRootView(), layoutListener);
            contentGroup = null;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getListView().setOnItemClickListener(listener);
    }

    protected ListView getListView() {
        return (ListView) contentGroup.findViewById(R.id.popup_list);
    }

    public AttachActionAdapter getAdapter(){
        return adapter;
    }

    private int computeWidth(Context context) {
        int width = 0;
        for (int i = 0; i < getAdapter().getCount(); i++){
            width = Math.max(width, measureItemWidth(context, i));
        }
        final Rect padding = getBackgroundPadding(context);
        final int paddedWidth = width + padding.left + padding.right;
        final int minWidth = getMinWidth(context);
        final int maxWidth = getMaxWidth(context);
        // For example with a minimum of 112 and a maximum of 280, a padded width of 300 becomes
        // 280 and 90 becomes 112.
        return paddedWidth < minWidth ? minWidth : paddedWidth > maxWidth ? maxWidth : paddedWidth;
    }

    private int measureItemWidth(Context context, int position) {
        // A fresh item view is created with no recycled view and no parent, then measured up to
        // the maximum width with unlimited height.
        View view = getAdapter().getView(position, null, null);
        view.measure(
                View.MeasureSpec.makeMeasureSpec(getMaxWidth(context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    private int getMaxWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.overflow_popup_max_width);
    }

    private int getMinWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.overflow_popup_min_width);
    }

    public int computeHeight(Context context) {
        Rect padding = getBackgroundPadding(context);
        // For example 3 items of 48 px with 8 px top and bottom padding give 160.
        int height = (getAdapter().getCount()
                * context.getResources().getDimensionPixelSize(R.dimen.listpopup_window_item_height)) + padding.top;
        return height + padding.bottom;
    }

    private Rect getBackgroundPadding(Context context) {
        Rect padding = new Rect();
        // The background drawable is loaded on each call only to read its padding.
        Drawable background = context.getResources().getDrawable(R.drawable.popup_bg);
        background.getPadding(padding);
        return padding;
    }

    class OutsideTouchListener implements View.OnTouchListener {
        public OutsideTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only outside-touch events are handled here, and each of them is consumed.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Rect outRect = new Rect();
                getContentView().getGlobalVisibleRect(outRect);
                // An outside event whose raw point falls within the content's on-screen rectangle
                // dismisses the popup.
                if (outRect.contains((int) event.getRawX(), (int) event.getRawY())){
                    dismiss();
                } else if (isOutsideEvent(event)) {
                }
                return true;
            }
            // Other events are left for the popup's normal handling.
            return false;
        }

        private boolean isOutsideEvent(MotionEvent event) {
            return (event.getRawX() == 0 && event.getRawY() == 0) || (isShowing() && event.getRawY() > (rootHeight - keyboardHeight));
        }
    }
}
