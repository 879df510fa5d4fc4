/*
 * Shows one child at a time and hides the rest with GONE, so the frame works as a view switcher
 * whose current index wraps at both ends. Adding and removing children shifts the stored index so
 * the same child stays on screen where possible, or the child that took its place is shown.
 * Switching can start per-index animators for the child that appears and the one that disappears.
 * The show animator is held back on the first display, until showNext is called or the first child
 * has been shown. Only the displayed index is saved and restored with the view state.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnimatedViewSwitcher extends FrameLayout {

    /**
     * Keyed by child index, not by child, so an animator stays with a position when children are
     * inserted or removed.
     */
    private SparseArrayCompat<Animator> showAnimators = new SparseArrayCompat<>(2);
    private SparseArrayCompat<Animator> hideAnimators = new SparseArrayCompat<>(2);
    private int displayedChild;
    /**
     * Stays true until a child has first been displayed or showNext runs, and keeps the show
     * animator from firing on first appearance; set true again whenever the last child is removed.
     */
    private boolean initialState = true;

    public AnimatedViewSwitcher(Context context) {
        this(context, null);
    }

    public AnimatedViewSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedViewSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // GONE children are measured too, so the frame's size does not jump when switching between
        // children of different sizes.
        setMeasureAllChildren(true);
    }

    @Override
    public void addView(View child, int position, ViewGroup.LayoutParams params) {
        super.addView(child, position, params);
        // Only the very first child starts visible; any later child starts hidden until it is
        // selected.
        if (getChildCount() == 1) {
            child.setVisibility(VISIBLE);
        } else {
            child.setVisibility(GONE);
        }

        // Inserting at or before the shown index moves the shown child down one slot, so the index
        // follows it: shown 1, insert at 0, index becomes 2. A negative position (append) never
        // shifts it.
        if (position >= 0 && displayedChild >= position) {
            setDisplayedChild(displayedChild + 1);
        }
    }

    public void showNext() {
        // Clearing this first lets the show animator run for the child about to appear.
        initialState = false;
        setDisplayedChild(displayedChild + 1);
    }

    public void setDisplayedChild(int whichChild) {
        displayedChild = whichChild;
        // Out-of-range indexes wrap: with 3 children, showNext from 2 asks for 3 and lands on 0,
        // and -1 lands on 2.
        if (whichChild >= getChildCount()) {
            displayedChild = 0;
        } else if (whichChild < 0) {
            displayedChild = getChildCount() - 1;
        }
        // Focus is checked before hiding, because the focused child may become GONE; focus is then
        // moved forward into the newly shown child.
        boolean hasFocus = getFocusedChild() != null;
        updateChildrenVisibility(displayedChild);
        if (hasFocus) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    public void updateChildrenVisibility(int displayedChild) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            int visibility;
            if (i == displayedChild) {
                final Animator animator = showAnimators.get(i);
                if (!initialState && animator != null) {
                    animator.start();
                }
                initialState = false;
                visibility = VISIBLE;
            } else {
                final Animator animator = hideAnimators.get(i);
                // The hide animator starts only for a child that was visible, so switching runs it
                // on the outgoing child and not on children that were already hidden.
                if (animator != null && child.getVisibility() == VISIBLE) {
                    animator.start();
                }
                visibility = GONE;
            }
            child.setVisibility(visibility);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        displayedChild = 0;
        initialState = true;
    }

    @Override
    public void removeView(View view) {
        int index = indexOfChild(view);
        if (index >= 0) {
            removeViewAt(index);
        }
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        // After a removal: no children resets the state; an index past the end shows the last
        // child; removing the shown child shows whichever child slid into its slot; removing an
        // earlier child only decrements the index, since the same child is still visible.
        int count = getChildCount();
        if (count == 0) {
            displayedChild = 0;
            initialState = true;
        } else if (displayedChild >= count) {
            setDisplayedChild(count - 1);
        } else if (displayedChild == index) {
            setDisplayedChild(displayedChild);
        } else if (index < displayedChild) {
            displayedChild--;
        }
    }

    @Override
    public void removeViewInLayout(View view) {
        // Routed through removeView so the index bookkeeping in removeViewAt also applies to
        // in-layout removals.
        removeView(view);
    }

    @Override
    public void removeViews(int start, int count) {
        super.removeViews(start, count);
        if (getChildCount() == 0) {
            displayedChild = 0;
            initialState = true;
        } else if (displayedChild >= start && displayedChild < start + count) {
            setDisplayedChild(displayedChild);
        } else if (start + count <= displayedChild) {
            // The whole range was before the shown child: e.g. shown 5, remove 2 starting at 1,
            // index becomes 3.
            displayedChild -= count;
        }
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        removeViews(start, count);
    }

    public void setShowAnimator(int index, Animator animator) {
        showAnimators.append(index, animator);
    }

    public int getDisplayedChild() {
        return displayedChild;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Only the index is stored; on restore it goes through setDisplayedChild, which wraps it
        // if the child count has changed.
        bundle.putInt("state", displayedChild);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            displayedChild = bundle.getInt("state");
            state = bundle.getParcelable("superState");
            setDisplayedChild(displayedChild);
        }
        super.onRestoreInstanceState(state);
    }
}
