/*
 * Single-child container that turns a mostly horizontal drag across its content into bulk
 * selection or deselection of the items the finger passes over. onInterceptTouchEvent takes over a
 * gesture only when the finger moves sideways past the touch slop, no scrollable descendant can
 * take that movement, and the motion is not mostly vertical. The item under the finger at that
 * moment decides whether the whole gesture selects or deselects. onTouchEvent then applies that
 * action to each new item reached. Items are found and changed through a QuickSelectable set from
 * outside; without one, or without a child, the group neither intercepts nor handles touches.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ViewScrollCompat;

@LogConfig(logLevel = Level.V, logTag = "MultiSelectViewGroup")
public class MultiSelectViewGroup extends ViewGroup {

    /**
     * Action chosen when a drag starts. SELECT and DESELECT act only when the item is not already
     * in the target state, so reaching an item twice does no harm. NONE means no drag is active,
     * and onTouchEvent never calls it.
     */
    enum SelectionAction {
        SELECT() {
            @Override
            void impl(@NotNull QuickSelectable selectable, long id) {
                if (!selectable.isSelected(id)) {
                    selectable.selectItem(id);
                }
            }
        },
        DESELECT() {
            @Override
            void impl(@NotNull QuickSelectable selectable, long id) {
                if (selectable.isSelected(id)) {
                    selectable.deselectItem(id);
                }
            }
        },
        NONE() {
            @Override
            void impl(@NotNull QuickSelectable selectable, long id) {
                throw new UnsupportedOperationException("don't do that");
            }
        };

        abstract void impl(@NotNull QuickSelectable selectable, long id);
    }

    /**
     * selectionCancelled is set once vertical movement or a scrollable descendant claims the
     * gesture. It blocks dragging until the next down, up or cancel.
     */
    private boolean selectionCancelled;
    private boolean isDragging;
    private int activePointerId;

    private float touchDownX;
    private float touchDownY;

    @Nullable private QuickSelectable quickSelectable;
    @NotNull private SelectionAction selectionAction = SelectionAction.NONE;
    /**
     * Item last acted on, so the action is not repeated while the finger stays on it; it is reset
     * to -1 when the gesture ends.
     */
    private long lastSelectedId;

    private final int touchSlop;

    /**
     * QuickSelectable base that hit-tests the children of a wrapped group, leaving subclasses only
     * to map a child to its id. Coordinates must be in that group's own space, the one its
     * children's hit rects use.
     */
    public abstract static class ViewGroupSelectable<T extends ViewGroup> implements QuickSelectable {

        @NotNull
        private final T viewGroup;
        private int hitSlop;

        public ViewGroupSelectable(@NotNull T viewGroup) {
            this.viewGroup = viewGroup;
            final Resources resources = viewGroup.getContext().getResources();
            // Hit rects are shrunk by 10 dp on each side, so touches near an item's edge match
            // nothing. At density 2 this is 20 px, so a child spanning x 0 to 100 matches only
            // from 20 to 80.
            hitSlop = Math.round(resources.getDisplayMetrics().density * 10);
        }

        public abstract long getItemId(View v);

        @Override
        public long findItemIdAt(float x, float y) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (isPointInView(x, y, child)) {
                    return getItemId(child);
                }
            }

            return -1;
        }

        private boolean isPointInView(float x, float y, View child) {
            Rect itemRect = new Rect();
            child.getHitRect(itemRect);

            itemRect.inset(hitSlop, hitSlop);
            return itemRect.contains((int) x, (int) y);
        }

        @NotNull
        public T getViewGroup() {
            return viewGroup;
        }
    }

    /**
     * Contract between the gesture handling and the item source; findItemIdAt returns -1 when no
     * item is at the point.
     */
    public interface QuickSelectable {
        long findItemIdAt(float x, float y);
        void selectItem(long itemId);
        void deselectItem(long itemId);
        boolean isSelected(long itemId);
    }

    public MultiSelectViewGroup(Context context) {
        this(context, null);
    }

    public MultiSelectViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public MultiSelectViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (quickSelectable == null || getChildCount() == 0) {
            return false;
        }

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_CANCEL: {
                isDragging = false;
                selectionCancelled = false;
                selectionAction = SelectionAction.NONE;
                break;
            }
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                selectionCancelled = false;
                selectionAction = SelectionAction.NONE;
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));

                isDragging = false;
                selectionCancelled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once dragging, every later move is claimed, so this group's onTouchEvent
                // receives the rest of the gesture.
                if (isDragging) {
                    return true;
                }

                if (selectionCancelled || activePointerId == -1) {
                    break;
                }


                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float xDiff = x - touchDownX;
                final float xDiffAbs = Math.abs(xDiff);

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float yDiffAbs = Math.abs(y - touchDownY);

                // A descendant under the finger that can scroll with this horizontal movement
                // keeps the gesture, and selection is cancelled until the next down.
                if (xDiff != 0 && canScrollRecursively(this, false, (int) xDiff, (int) x, (int) y)) {
                    cancelSelection();
                    return false;
                }

                // A drag starts when the sideways move passes the slop and is more than 2.5 times
                // the vertical move. With a slop of 16, moving 40 across and 12 down starts a drag
                // (16 > 12). Moving 40 across and 20 down cancels, since 20 passes the slop.
                // Moving 30 across and 14 down keeps waiting.
                if (xDiffAbs > touchSlop && xDiffAbs * 0.4f > yDiffAbs) {
                    isDragging = true;
                    // The item under the finger when the drag begins fixes the mode for the whole
                    // gesture.
                    selectionAction = resolveSelectionAction(x, y);
                } else if (yDiffAbs > touchSlop) {
                    cancelSelection();
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (isDragging) {
                    return true;
                }
                if (selectionCancelled) {
                    return false;
                }
                // If the lifted finger was the tracked one, tracking moves to a finger that is
                // still down.
                updatePointerOnUp(ev);
                break;
            }
        }

        return isDragging;
    }

    private void cancelSelection() {
        selectionCancelled = true;
        selectionAction = SelectionAction.NONE;
    }

    /**
     * Walks children topmost first, testing the point in each child's coordinates: with x 50, no
     * scroll and a child whose left edge is 20, the child is tested at x 30. The root call passes
     * checkV false, so only descendants, not this group, can claim the scroll.
     */
    protected boolean canScrollRecursively(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScrollRecursively(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return canScrollView(v, checkV, dx);
    }

    private void updatePointerOnUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // Only the first two pointers are considered: lifting index 0 picks index 1, and
            // lifting any other index picks 0.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    protected boolean canScrollView(View view, boolean checkedV, int dx) {
        return checkedV && ViewScrollCompat.canScrollHorizontally(view, -dx);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        if (quickSelectable == null || getChildCount() == 0) {
            return false;
        }

        final boolean needToInitiateInterceptor;
        int actionMasked = MotionEventCompat.getActionMasked(ev);
        switch (actionMasked) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Ending the gesture clears the action and the last item, so the next gesture
                // starts fresh.
                selectionAction = SelectionAction.NONE;
                lastSelectedId = -1;
                needToInitiateInterceptor = super.onTouchEvent(ev);
                break;
            }

            default: {
                final long itemId = getItemIdAt(ev);
                // The action runs only on an item other than the last one acted on and never for
                // -1, so staying over an item or over a gap changes nothing.
                if (selectionAction != SelectionAction.NONE && isNewSelectionTarget(itemId)) {
                    lastSelectedId = itemId;
                    selectionAction.impl(quickSelectable, lastSelectedId);
                }
                needToInitiateInterceptor = super.onTouchEvent(ev);
                break;
            }
        }

        return needToInitiateInterceptor;
    }

    private long getItemIdAt(MotionEvent ev) {
        assert quickSelectable != null;
        final int actionIndex = MotionEventCompat.getActionIndex(ev);
        final float x = MotionEventCompat.getX(ev, actionIndex);
        final float y = MotionEventCompat.getY(ev, actionIndex);
        // Padding is subtracted because the single child is laid out at the padding offset, which
        // puts the point into the child's space.
        return quickSelectable.findItemIdAt(x - getPaddingLeft(), y - getPaddingTop());
    }

    private boolean isNewSelectionTarget(long itemId) {
        return itemId != -1 && lastSelectedId != itemId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The group takes the size its parent's specs allow, or 0 when a spec is unspecified, and
        // hands the same specs to its only child.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        setMeasuredDimension(width, height);
        if (getChildCount() != 0) {
            getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 0) {
            View child = getChildAt(0);
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = left + r - l - getPaddingRight();
            int bottom = top + b - t - getPaddingBottom();
            child.layout(left, top, right, bottom);
        }
    }

    @Override
    public void addView(@NonNull View child) {
        ensureSingleChild();
        super.addView(child);
    }

    @Override
    public void addView(@NonNull View child, int index) {
        ensureSingleChild();
        super.addView(child, index);
    }

    @Override
    public void addView(@NonNull View child, int index, int depth) {
        ensureSingleChild();
        super.addView(child, index, depth);
    }

    @Override
    public void addView(@NonNull View child, LayoutParams params) {
        ensureSingleChild();
        super.addView(child, params);
    }

    @Override
    public void addView(@NonNull View child, int index, LayoutParams params) {
        ensureSingleChild();
        super.addView(child, index, params);
    }

    /**
     * Every addView overload goes through this check, so adding a second child always throws.
     */
    private void ensureSingleChild() {
        if (getChildCount() > 0) {
            throw new IllegalStateException("can't add more than 1 child to this View Group implementations");
        }
    }

    private SelectionAction resolveSelectionAction(float x, float y) {
        if (quickSelectable == null) {
            throw new IllegalArgumentException("Quick selectable interface is null");
        }

        long itemId = quickSelectable.findItemIdAt(x - getPaddingLeft(), y - getPaddingTop());
        if (itemId != -1) {
            // Starting on a selected item deselects along the drag; starting on an unselected
            // item, or on no item, selects.
            return quickSelectable.isSelected(itemId) ? SelectionAction.DESELECT : SelectionAction.SELECT;
        } else {
            return SelectionAction.SELECT;
        }
    }

    public void setQuickSelectable(@Nullable QuickSelectable quickSelectable) {
        this.quickSelectable = quickSelectable;
    }
}
