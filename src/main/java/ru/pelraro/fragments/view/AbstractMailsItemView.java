/*
 * Lays out a list row with a content view on the left, a subject row to its right and a divider
 * along the bottom. Children are captured by id as they are added. Measuring sizes the divider and
 * content first and gives the subject the remaining width. The height is the larger of the summed
 * stacked rows and the content. Layout then offsets content and subject row vertically against
 * each other and pins the divider to the bottom edge. Subclasses supply the content view and may
 * widen the subject row or the stacked list.
 */
package ru.pelraro.fragments.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "AbstractMailsItemView", logLevel = Level.V)
public abstract class AbstractMailsItemView extends ViewGroup {

    private View dividerView;
    private View subjectView;

    public AbstractMailsItemView(Context context) {
        this(context, null);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipToPadding(false);
        setClickable(true);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        // Children added through this overload are checked before they are attached, so an
        // unexpected id throws and the view is never added.
        registerChild(child);
        super.addView(child, params);
    }

    /**
     * The base accepts only the subject and divider ids and throws for any other. A subclass
     * hosting more children must override this.
     */
    protected void registerChild(View child) {
        switch (child.getId()) {
            case R.id.subject:
                subjectView = child;
                break;
            case R.id.divider:
                dividerView = child;
                break;
            default:
                throw new IllegalArgumentException("Unexpected child view id!");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The content must be measured here, before its width is subtracted in the next step.
        measureChild(getDividerView(), widthMeasureSpec, heightMeasureSpec);
        measureChild(getContentView(), widthMeasureSpec, heightMeasureSpec);
        // Example: width 400, content 48 wide with 8+8 margins (64), padding 16 each side, leaves
        // 400-64-32 = 304 for the subject.
        int subjectViewWidth = viewWidth - getHorizontalSpace(getContentView()) - getPaddingLeft() - getPaddingRight();
        measureSubjectWidth(subjectViewWidth);
        int contentHeight = computeContentHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(viewWidth, contentHeight);
    }

    protected void measureSubjectWidth(int subjectViewWidth) {
        measureViewsWidth(subjectViewWidth, 0, getSubjectView());
    }

    /**
     * Splits a width across a row. Each visible view other than the one at remeasuredViewIndex is
     * measured at its natural size, since spec 0 is UNSPECIFIED, and its width plus margins is
     * deducted. The chosen view then gets exactly what remains, floored at zero; its own margins
     * are not deducted. Example: 300 available and one sibling 80 wide with 4+4 margins leave 212.
     * A GONE chosen view is not measured.
     */
    protected void measureViewsWidth(int averageWidth, int remeasuredViewIndex, View... views) {
        // An index past the end throws before anything is measured.
        if (remeasuredViewIndex > views.length - 1) {
            throw new IllegalArgumentException("incorrect view index");
        }
        View remeasuredView = null;
        int remeasuredViewWidth = averageWidth;
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view.getVisibility() != GONE) {
                if (i == remeasuredViewIndex) {
                    remeasuredView = view;
                } else {
                    view.measure(0, 0);
                    remeasuredViewWidth -= getHorizontalSpace(view);
                }
            }
        }
        if (remeasuredView != null) {
            remeasuredView.measure(MeasureSpec.makeMeasureSpec(remeasuredViewWidth <= 0 ? 0 : remeasuredViewWidth, MeasureSpec.EXACTLY), 0);
        }
    }

    /**
     * Example: a subject 40 tall with 4+4 margins sums to 48; against content needing 56 the
     * result is 56.
     */
    private int computeContentHeight() {
        int stackedViewsHeight = 0;

        for (View view : getStackedViews()) {
            stackedViewsHeight += getVerticalSpace(view);
        }

        return Math.max(stackedViewsHeight, getVerticalSpace(getContentView()));
    }

    /**
     * Returns a new list on each call holding only the subject. Overrides can add more rows, and
     * each row's vertical space then counts toward the height.
     */
    protected List<View> getStackedViews() {
        List<View> views = new ArrayList<View>();
        views.add(getSubjectView());
        return views;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Moves the ripple hotspot to the touch point for events passing through to children,
            // so presses on a child still start the ripple under the finger. The interception
            // decision is left to super.
            if (ev.getActionMasked() != MotionEvent.ACTION_CANCEL && getBackground() instanceof RippleDrawable) {
                getBackground().setHotspot(ev.getX(), ev.getY());
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = getHorizontalSpace(getContentView()) + left;
        int top = getPaddingTop();
        // bottom starts equal to top and becomes the top of the subject row.
        int bottom = top;
        // Half the difference between the subject's and the content's vertical space; a positive
        // offset shifts the content view down.
        int offset = (getVerticalSpace(getSubjectView()) - getVerticalSpace(getContentView())) / 2;
        layoutDetailView(left, applyTopOffset(top, offset));
        // Only one of the two views is pushed down. Example: subject needs 48 and content 64, so
        // offset is -8. The content stays at the top padding and the subject row moves down 8.
        layoutSubjectRow(right, applyBottomOffset(bottom, offset));
        // The divider spans the full width, ignoring padding, and sits at the bottom in local
        // coordinates (b - t).
        getDividerView().layout(0, b - t - getDividerView().getMeasuredHeight(), r - l, b - t);
    }

    protected int layoutSubjectRow(int left, int top) {
        return layoutViewsVertically(left, top, 0, getSubjectView());
    }

    /**
     * Places views left to right from left, each starting after the previous view's right margin.
     * The view at baselineViewIndex sits at top plus its top margin. The others are shifted so
     * their baselines meet its baseline. Returns the baseline view's bottom plus its bottom
     * margin.
     */
    protected int layoutViewsVertically(int left, int top, int baselineViewIndex, View... views) {
        View baselineView = views[baselineViewIndex];
        MarginLayoutParams baselineViewParams = (MarginLayoutParams) baselineView.getLayoutParams();
        int baseline = top + baselineViewParams.topMargin;
        for (View child : views) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + childParams.leftMargin;
            int childTop = baseline;
            if (child != baselineView) {
                // Example: baseline view baseline 30, child baseline 20, child top margin 2,
                // bottom margin 0, so the child top is baseline + 2 + 10.
                childTop += childParams.topMargin - childParams.bottomMargin + baselineOffset(child, baselineView.getBaseline());
            }
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            left = childLeft + child.getMeasuredWidth() + childParams.rightMargin;
        }
        return baselineView.getBottom() + baselineViewParams.bottomMargin;
    }

    protected void layoutDetailView(int left, int top) {
        MarginLayoutParams params = (MarginLayoutParams) getContentView().getLayoutParams();
        int childTop = top + params.topMargin;
        int childLeft = left + params.leftMargin;
        getContentView().layout(childLeft, childTop, childLeft + getContentView().getMeasuredWidth(), childTop + getContentView().getMeasuredHeight());
    }

    /**
     * Adds only positive offsets, the case where the subject is taller than the content.
     * Subclasses override this to keep the content at the top.
     */
    protected int applyTopOffset(int top, int offset) {
        return offset > 0 ? top + offset : top;
    }

    protected int applyBottomOffset(int top, int offset) {
        // Adds only negative offsets, negated, so the subject row moves down when the content is
        // taller.
        return offset < 0 ? top - offset : top;
    }

    private int baselineOffset(View child, int baseline) {
        // getBaseline returns -1 for views without a baseline. Using the measured height instead
        // aligns such a view's bottom edge with the baseline.
        int childBaseline = child.getBaseline() >= 0 ? child.getBaseline() : child.getMeasuredHeight();
        return baseline - childBaseline;
    }

    protected int getVerticalSpace(View child) {
        // The cast relies on every child carrying MarginLayoutParams, which the
        // generateLayoutParams overrides below ensure.
        MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + childParams.bottomMargin + childParams.topMargin;
    }

    protected int getHorizontalSpace(View child) {
        MarginLayoutParams childParams = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + childParams.leftMargin + childParams.rightMargin;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Zero margins by default, so children added without params still pass the
        // MarginLayoutParams casts.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void jumpDrawablesToCurrentState() {
        // drawable jumps are intentionally skipped
    }

    @Override
    public void childDrawableStateChanged(View child) {
        super.childDrawableStateChanged(child);
    }

    public View getDividerView() {
        return dividerView;
    }

    public View getSubjectView() {
        return subjectView;
    }

    /**
     * The returned view is measured and laid out on every pass and must carry MarginLayoutParams.
     */
    protected abstract View getContentView();

}
