/*
 * Stand-in for the app's fork of getbase's FloatingActionsMenu (the served 1.10.1 has other member
 * names), written from the app's callers (ReplyMenuFragment, ReplyMenuController and its expanded
 * twin): a main button at the bottom and, above it, the added buttons with their labels, shown
 * while the menu is expanded.
 */
package com.getbase.floatingactionbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionsMenu extends LinearLayout {
    private static final long ANIMATION_DURATION = 200;

    private final List<View> mItems = new ArrayList<View>();
    private FloatingActionButton mMainButton;
    private View mMainRow;
    private b mListener;
    private boolean mExpanded;
    private boolean mAnimating;

    private final OnClickListener mToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExpanded) {
                b();
            } else {
                c();
            }
        }
    };

    private final OnClickListener mOutsideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            b();
        }
    };

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    /** Sets the listener of expanding and collapsing. */
    public void a(b listener) {
        mListener = listener;
    }

    /** Sets the main button, at the bottom of the menu. */
    public void a(FloatingActionButton button) {
        if (mMainRow != null) {
            removeView(mMainRow);
        }
        mMainButton = button;
        mMainRow = createRow(button);
        addView(mMainRow);
        updateLabel(button);
    }

    /** Adds a button above the others; it shows while the menu is expanded. */
    public void b(FloatingActionButton button) {
        addItem(createRow(button));
    }

    /** Adds a view above the buttons; it shows while the menu is expanded. */
    public void a(View view) {
        addItem(view);
    }

    /** Collapses the menu. */
    public void b() {
        if (!mExpanded) {
            return;
        }
        mExpanded = false;
        if (mListener != null) {
            mListener.c();
        }
        animateItems(false);
    }

    private void c() {
        if (mExpanded) {
            return;
        }
        mExpanded = true;
        if (mListener != null) {
            mListener.a();
        }
        animateItems(true);
    }

    /** Whether the menu is expanded. */
    public boolean e() {
        return mExpanded;
    }

    /** Whether the menu is expanding or collapsing right now. */
    public boolean f() {
        return mAnimating;
    }

    /** Toggles the menu. */
    public OnClickListener getOnClickListener() {
        return mToggleListener;
    }

    /** Collapses the menu: for clicks outside it. */
    public OnClickListener getOutsideClickListener() {
        return mOutsideClickListener;
    }

    private void addItem(View item) {
        item.setVisibility(mExpanded ? VISIBLE : GONE);
        mItems.add(item);
        // items stack upwards: the newest is the highest
        addView(item, 0);
    }

    private View createRow(FloatingActionButton button) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        final TextView label = new TextView(getContext());
        final int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding / 2, padding, padding / 2);
        final int labelKey = getResources().getIdentifier("fab_label", "id", getContext().getPackageName());
        if (labelKey != 0) {
            button.setTag(labelKey, label);
        }
        button.setLabel(label);
        row.addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(button);
        row.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void updateLabel(FloatingActionButton button) {
        if (button.getLabel() != null) {
            button.getLabel().setVisibility(mExpanded ? VISIBLE : GONE);
        }
    }

    private void animateItems(final boolean expand) {
        mAnimating = true;
        if (mMainButton != null) {
            updateLabel(mMainButton);
        }
        if (mItems.isEmpty()) {
            onAnimationDone(expand);
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            final View item = mItems.get(i);
            final boolean last = i == mItems.size() - 1;
            if (expand) {
                item.setAlpha(0f);
                item.setVisibility(VISIBLE);
            }
            item.animate().cancel();
            item.animate().alpha(expand ? 1f : 0f).setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            item.animate().setListener(null);
                            if (!expand) {
                                item.setVisibility(GONE);
                            }
                            if (last) {
                                onAnimationDone(expand);
                            }
                        }
                    });
        }
    }

    private void onAnimationDone(boolean expanded) {
        mAnimating = false;
        if (mListener != null) {
            if (expanded) {
                mListener.b();
            } else {
                mListener.d();
            }
        }
    }

    /**
     * Listener of the menu: a() when it starts expanding, b() when expanded, c() when it starts
     * collapsing, d() when collapsed.
     */
    public interface b {
        void a();

        void b();

        void c();

        void d();
    }
}
