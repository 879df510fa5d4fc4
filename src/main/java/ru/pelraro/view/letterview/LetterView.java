/*
 * Flows content children left to right into rows inside a custom ViewGroup, wrapping to a new row
 * when the width runs out, or in collapsed mode stopping and showing a count of hidden items in a
 * label. The first children sit in fixed slots: 0 leading view, 1 trailing view, 2 more label,
 * optionally 3 an EditText, and content starts at contentStart. onMeasure walks the content with
 * the shared LineLayoutState cursor, inserts flagged bubble views from bubbleLayoutId after items,
 * shrinks the widest item on a row or wraps, and sets visibilities. onLayout resets the same
 * cursor and replays placement, so it relies on the widths and visibilities that measuring left
 * behind.
 */
package ru.pelraro.view.letterview;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.ResourceIds;

@LogConfig(logLevel = Level.D, logTag = "LetterView")
public class LetterView extends ViewGroup {

    private static final Log LOG = Log.getLog(LetterView.class);
    /**
     * Fallback minimum width used by initDefaults when neither the minWidth attribute nor
     * initialCount produced a nonzero value.
     */
    private static float defaultMinWidth = 100;
    /**
     * Exact height given to every content item and the EditText when measured, and the floor for
     * getLineHeight.
     */
    private int itemHeight;

    /**
     * Cursor for the row being filled, shared by measure and layout. usedLeft and usedRight count
     * pixels already taken on each side, padding included, and onMeasure and onLayout each reset
     * it before use.
     */
    static class LineLayoutState {

        private int usedLeft;

        private int usedRight;

        private int availableWidth;

        private int lineHeight;

        private int lineCount;

        private int paddingStart;

        private int paddingEnd;

        /**
         * These paddings are captured once when the placeholders are added; only startNewLine uses
         * them, while the first row reads the current padding.
         */
        public LineLayoutState(int paddingStart, int paddingEnd) {
            this.paddingStart = paddingStart;
            this.paddingEnd = paddingEnd;
        }

        /**
         * Example: availableWidth 400, usedLeft 300, usedRight 100 gives 400 >= 400, so the row
         * counts as full and no more items go on it.
         */
        public boolean isFull() {
            return usedLeft + usedRight >= availableWidth;
        }

        /**
         * Later rows reserve nothing for the leading and trailing views, so those views take space
         * on the first row only.
         */
        public void startNewLine() {
            usedLeft = paddingStart;
            usedRight = paddingEnd;
            lineCount++;
        }
    }

    private LineLayoutState layoutState;
    /**
     * Pixels between items within line
     */
    private float itemSpacing = 0;
    /**
     * Pixels between lines of items
     */
    private float lineSpacing = 0;
    /**
     * Gap between the leading view and the first item.
     */
    private float firstPadding = 0;
    /**
     * Gap between the trailing view and the items.
     */
    private float lastPadding = 0;
    private boolean hasLeadingView = false;
    private boolean hasTrailingView = false;
    /**
     * When true, overflowing items do not wrap: the walk stops on the first row and, if a more
     * label exists, the rest are hidden and counted.
     */
    private boolean collapsed = false;
    /**
     * An item can be shrunk to make room only while its width stays above minWidth after losing
     * the overlap.
     */
    private float minWidth = 0;
    private int initialCount = 0;

    /**
     * Index of the first content child: slots 0 to 2 are leading, trailing and more, and slot 3
     * holds the EditText once addEditText runs.
     */
    private int contentStart = 3;
    /**
     * Baseline y of the row being laid out, or -1 when no anchor view gives one.
     */
    private int lineBaseline = -1;
    private boolean animateLayout;
    private boolean hasEditText = false;
    /**
     * Resource ids from attributes, zero meaning unset. A nonzero moreLayoutId demands moreTextId
     * naming a TextView in it, and moreTextFormatId is a format string that receives the hidden
     * count.
     */
    private int moreLayoutId;
    private int moreTextId;
    private int moreTextFormatId;
    private TextView moreLabel;
    private int bubbleLayoutId;

    public LetterView(Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        this(context, attrs, ResourceIds.Attr.letterViewStyle);
    }

    /**
     * Attributes must be read first because initDefaults and addMoreView depend on the fields they
     * set.
     */
    public LetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
        initDefaults(context);
        addPlaceholderViews(context);
    }

    /**
     * Example: spacing 8, initialCount 5 gives 4 * 5 = 20, plus itemHeight 48 and extras 4 and 4,
     * so minWidth becomes 76, overriding any minWidth attribute.
     */
    private void initDefaults(Context context) {
        if (initialCount != 0) {
            float scaledWidth = scaledWidth(initialCount, context);
            if (scaledWidth != 0) {
                float extraStart = context.getResources().getDimension(ResourceIds.Dimen.minWidthExtraStart);
                float extraEnd = context.getResources().getDimension(ResourceIds.Dimen.minWidthExtraEnd);
                minWidth = scaledWidth + itemHeight + extraStart + extraEnd;
            }
        }

        if (minWidth == 0) {
            minWidth = defaultMinWidth;
        }
    }

    /**
     * Half the spacing dimension times the count; zero when the count or dimension is zero.
     */
    private float scaledWidth(int initialCount, Context context) {
        return (getSpacingDimension(context) / 2) * initialCount;
    }

    private float getSpacingDimension(Context context) {
        return context.getResources().getDimension(ResourceIds.Dimen.spacing);
    }

    /**
     * Fills slots 0, 1 and 2 with plain views so the fixed indices used everywhere exist even
     * before real views are set.
     */
    private void addPlaceholderViews(Context context) {
        // add leading and trailing
        addView(new View(context), 0);
        addView(new View(context), 1);

        addMoreView();

        layoutState = new LineLayoutState(getPaddingLeft(), getPaddingRight());
    }

    /**
     * Installs the layout transition on the first size change only when animateLayout is set and
     * the platform supports it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (isLayoutTransitionSupported()) {
            if (animateLayout) {
                setupLayoutTransition();
            }
        }

    }

    /**
     * The null check keeps a transition that is already set; the listener only logs start and end
     * events.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupLayoutTransition() {
        if (getLayoutTransition() == null) {
            final LayoutTransition layoutTransition = new LayoutTransition();

            layoutTransition.setDuration(150);

            // Keeps the animation inside this view so parent containers are not animated as rows
            // change.
            layoutTransition.setAnimateParentHierarchy(false);
            layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    LOG.d("startTransition(ViewGroup container " + container + " , View view " + view + " , int transitionType " + transitionType + " ) {");
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    LOG.d("endTransition(ViewGroup container " + container + " , View view " + view + " , int transitionType " + transitionType + " ) {");
                }
            });

            setLayoutTransition(layoutTransition);
        }
    }

    /**
     * Throws IllegalArgumentException if moreLayout is set without moreTextId or if that id is not
     * found; without moreLayout the slot is a blank view and moreLabel stays null, which disables
     * the count label.
     */
    private void addMoreView() {
        View moreView = null;

        if (moreLayoutId != 0) {
            if (moreTextId == 0) {
                throw new IllegalArgumentException("You must specify 'mMoreLabelTextId' argument");
            }

            // Inflated with no root, so the layout's own size attributes are dropped and
            // WRAP_CONTENT is applied when it is added.
            moreView = LayoutInflater.from(getContext()).inflate(moreLayoutId, null, false);
            moreLabel = (TextView) moreView.findViewById(moreTextId);

            if (moreLabel == null) {
                throw new IllegalArgumentException("'mMoreLabelTextId' argument must indicates to TextView");
            }
        }

        if (moreView == null) {
            moreView = new View(getContext());
        }

        // add more view
        addView(moreView, 2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inserting at 3 shifts content up by one, so contentStart becomes 4 and the content loops
     * skip the EditText, which is measured and laid out on its own after the content.
     */
    public void addEditText(EditText te) {
        addView(te, 3);
        hasEditText = true;
        contentStart = 4;
    }

    /**
     * Replaces slot 0 and marks it as taking width on the first row.
     */
    public void setLeadingView(View leadingView) {
        removeView(getChildAt(0));
        addView(leadingView, 0);
        hasLeadingView = true;
    }

    /**
     * Passing null puts an empty placeholder at index 1, so the later children keep their indices.
     */
    public void setTrailingView(View trailingView) {
        removeView(getChildAt(1));
        hasTrailingView = trailingView != null;
        if (trailingView != null) {
            addView(trailingView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            addView(new View(getContext()), 1);
        }
    }

    public View getTrailingView() {
        return getChildAt(1);
    }

    public void setViews(View left, View right) {
        setLeadingView(left);
        setTrailingView(right);
    }

    public int getContentStart() {
        return contentStart;
    }

    /**
     * Counts every child from contentStart, the inserted bubble views included.
     */
    public int getBubbleCount() {
        return getChildCount() - contentStart;
    }

    static class MeasuredSize {
        private final int width;
        private final int height;

        private MeasuredSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private MeasuredSize measureChildAt(int idx) {
        return measureView(getChildAt(idx));
    }

    /**
     * Measures with no constraint in either direction, giving the view's natural size.
     */
    private MeasuredSize measureView(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return new MeasuredSize(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Resets the cursor, reserves the leading and trailing widths on the first row, places the
     * content rows, then fits the EditText; the measured width is the spec size whatever the spec
     * mode.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        layoutState.availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        layoutState.usedLeft = getPaddingLeft();
        layoutState.usedRight = getPaddingRight();
        layoutState.lineCount = 0;
        MeasuredSize size;

        // measure leading/trailing views
        if (hasLeadingView) {
            // The leading view plus firstPadding is reserved on the first row only.
            size = measureChildAt(0);
            layoutState.usedLeft += (int) (size.width + firstPadding);
        }
        if (hasTrailingView) {
            size = measureChildAt(1);
            layoutState.usedRight += (int) (size.width + lastPadding);
        }

        layoutLines();
        measureEditText();

        setMeasuredDimension(layoutState.availableWidth, computeMeasuredHeight());
    }

    /**
     * Example: lineCount 1 gives 2 rows; with lineHeight 48, lineSpacing 8 and paddings 4 and 4
     * the height is 4 + 96 + 8 + 4 = 112.
     */
    private int computeMeasuredHeight() {
        int rowCount = layoutState.lineCount + 1; // +1 because lineCount is zero for the first line
        int lineHeight = getLineHeight();

        return getPaddingTop() + lineHeight * rowCount + (rowCount - 1) * (int) lineSpacing + getPaddingBottom();
    }

    /**
     * A width spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the EditText takes its natural
     * width at exactly itemHeight.
     */
    private void measureEditText() {
        if (hasEditText) {
            View editText = getChildAt(3);
            editText.measure(0, MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

            // In collapsed mode the EditText stays on the current row even if it overflows.
            if (isOverflow(editText) && !collapsed) {
                layoutState.startNewLine();
            } else {
                layoutState.usedLeft += editText.getMeasuredWidth();
            }
        }
    }

    /**
     * True only when bubbles are configured, the child is not the last one, and the next child is
     * not already a bubble, so repeated measures add no duplicates.
     */
    private boolean needsBubbleAfter(int index) {
        return (bubbleLayoutId != 0) && (index + 1 < getChildCount()) && !isFollowedByBubble(getChildAt(index));
    }

    public boolean isBubbleAt(int index) {
        return isBubble(getChildAt(index));
    }

    /**
     * The cast works because checkLayoutParams forces every child's params into
     * BubbleLayoutParams; past the last child getChildAt gives null, so isFollowedByBubble is then
     * false.
     */
    protected boolean isBubble(View v) {
        return v != null && ((BubbleLayoutParams) v.getLayoutParams()).bubble;
    }

    protected boolean isFollowedByBubble(View v) {
        return isBubbleAt(indexOfChild(v) + 1);
    }

    /**
     * Walks the content and inserts a bubble after each item that lacks one; the inserted bubble
     * sits at index + 1 and is skipped by the next iteration.
     */
    private void inflateBubbles() {
        for (int index = contentStart; index < getChildCount(); index++) {
            if (!isBubbleAt(index)) {
                if (needsBubbleAfter(index)) {
                    // Inflating against this view gives the root's size attributes, but as plain
                    // params, so they are copied into BubbleLayoutParams with the flag set.
                    View bubble = LayoutInflater.from(getContext()).inflate(bubbleLayoutId, this, false);
                    ViewGroup.LayoutParams childLayoutParams = bubble.getLayoutParams();
                    BubbleLayoutParams newLayoutParams;
                    if (childLayoutParams == null) {
                        newLayoutParams = new BubbleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                    } else {
                        newLayoutParams = new BubbleLayoutParams(childLayoutParams.width, childLayoutParams.height, true);
                    }

                    // addViewInLayout adds the child without requesting another layout, which
                    // matters since this runs during onMeasure.
                    addViewInLayout(bubble, index + 1, newLayoutParams);
                }
            }
        }
    }

    /**
     * Bubbles are not placed on their own; their width is added to the item before them through
     * getMeasuredWidthWithGap.
     */
    private void layoutLines() {
        int firstViewOnLine = contentStart;
        int visibility = View.VISIBLE;
        inflateBubbles();
        boolean hasMore = false;
        for (int i = contentStart; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isBubbleAt(i)) {
                child.setVisibility(View.VISIBLE);
                continue;
            }

            // A full row either ends the walk in collapsed mode, leaving later children's
            // visibility as it was, or starts a new row at this child.
            if (layoutState.isFull()) {
                if (collapsed) {
                    break;
                } else {
                    layoutState.startNewLine();
                    firstViewOnLine = i;
                }
            }
            // Every content item is measured at most as wide as the row inside the padding and
            // exactly itemHeight tall.
            measureBubble(child);
            child.setVisibility(View.VISIBLE);

            if (isOverflow(child)) {
                View longestChild = getChildAt(indexOfWidest(firstViewOnLine, i));
                // Example: availableWidth 400, usedLeft 300, usedRight 20 and a child of 120 with
                // its gap give overlap 300 + 120 + 20 - 400 = 40.
                int overlap = layoutState.usedLeft + getMeasuredWidthWithGap(child) + layoutState.usedRight - layoutState.availableWidth;

                // Move the child to a new line unless it starts the line
                // or the widest child on the line can be shortened to make room
                if (i != firstViewOnLine && !(longestChild.getMeasuredWidth() > minWidth + overlap)) {
                    if (collapsed) {
                        // Hides this child and everything after it, returning how many non-bubble
                        // items were hidden.
                        int itemsHiddenCount = countHiddenAfter(i);

                        if (hasMore) {
                            updateMoreText(itemsHiddenCount);
                            break;
                        }
                        if (itemsHiddenCount <= 0 || moreLabel == null) {
                            break;
                        }
                        updateMoreText(itemsHiddenCount);
                        // Reserves the more label's width plus spacing on this row.
                        layoutState.usedLeft += measureChildAt(2).width + itemSpacing;
                        // step back so the previous item is measured again next to the more label
                        if (i > contentStart) {
                            layoutState.usedLeft -= (getChildAt(i - 1).getMeasuredWidth() + itemSpacing);
                            i--;
                        }
                        i--;
                        hasMore = true;
                    } else {
                        // Move child to a new line and measure it
                        layoutState.startNewLine();
                        layoutState.usedLeft += getMeasuredWidthWithGap(child);
                        firstViewOnLine = i;
                    }
                } else {
                    // Shorten the widest child so this child fits on the line
                    int childWidth = getMeasuredWidthWithGap(child);
                    // Shrinks the widest child by the overlap; when this child starts the row it
                    // is the only one in range and is itself shrunk.
                    shrinkMeasuredWidth(longestChild, overlap);
                    if (collapsed) {
                        // Counting starts after this child because the shrunk child stays visible.
                        int itemsHiddenCount = countHiddenAfter(i + 1);

                        if (hasMore) {
                            updateMoreText(itemsHiddenCount);
                            break;
                        }
                        if (itemsHiddenCount <= 0 || moreLabel == null) {
                            break;
                        }
                        updateMoreText(itemsHiddenCount);
                        layoutState.usedLeft += measureChildAt(2).width + itemSpacing;
                        // Retries this same child now that the label's width is reserved.
                        i--;
                        hasMore = true;
                    } else {
                        // Continuing the example, usedLeft becomes 300 + 80 = 380 = 400 - 20, so
                        // the row is exactly full and the next item starts a new row.
                        layoutState.usedLeft += (childWidth - overlap);
                        firstViewOnLine = i + 1;
                    }
                }

            } else {
                layoutState.usedLeft += getMeasuredWidthWithGap(child);
            }
        }
        // The more slot is shown only when a label was placed during this pass.
        getChildAt(2).setVisibility(hasMore ? visibility : View.GONE);
    }

    private void measureBubble(View child) {
        // Caps width at the row width inside the padding less one itemSpacing, so a single item
        // never exceeds an empty row.
        child.measure(MeasureSpec.makeMeasureSpec(layoutState.availableWidth - getPaddingRight() - getPaddingLeft() - (int) itemSpacing, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Re-measures with an exact width reduced by pixels, keeping the measured height.
     */
    private void shrinkMeasuredWidth(View child, int pixels) {
        int width = child.getMeasuredWidth() - pixels;
        int height = child.getMeasuredHeight();
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new BubbleLayoutParams(lp.width, lp.height, false);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new BubbleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
    }

    /**
     * Rejecting other params makes addView convert them through generateLayoutParams, so every
     * child carries the bubble flag, false unless set here.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p) && (p instanceof BubbleLayoutParams);
    }

    /**
     * Only reached with moreLabel non-null; re-measuring keeps its width current for the new
     * count.
     */
    private void updateMoreText(int count) {
        moreLabel.setText(getContext().getString(moreTextFormatId, count));
        measureView(moreLabel);
    }

    /**
     * Throws IllegalArgumentException below contentStart. Every child from the index on is set
     * GONE and non-bubbles are counted, so a trailing bubble is not counted.
     */
    private int countHiddenAfter(int currentBubbleIndex) {
        int result = 0;
        if (currentBubbleIndex < contentStart) {
            throw new IllegalArgumentException("currentBubbleIndex should not be less than " + contentStart);
        }
        // Hides the bubble just before the first hidden item so none dangles at the row end.
        if (currentBubbleIndex > 1) {
            View viewBefore = getChildAt(currentBubbleIndex - 1);
            if (isBubble(viewBefore)) {
                viewBefore.setVisibility(View.GONE);
            }
        }

        for (int i = currentBubbleIndex; i < getChildCount(); i++) {
            View childAfter = getChildAt(i);
            childAfter.setVisibility(GONE);
            if (!isBubble(childAfter)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Uses a strict comparison, so an item that fills the row exactly still fits.
     */
    private boolean isOverflow(View child) {
        return layoutState.usedLeft + getMeasuredWidthWithGap(child) + layoutState.usedRight > layoutState.availableWidth;
    }

    /**
     * Example: width 80, itemSpacing 8 and a following bubble of 12 give 100, so an item and its
     * bubble fit or wrap together.
     */
    private int getMeasuredWidthWithGap(View v) {
        int itemWidthWithGap = v.getMeasuredWidth() + (int) itemSpacing;

        if (isFollowedByBubble(v)) {
            itemWidthWithGap += getNextWidth(v);
        }

        return itemWidthWithGap;
    }

    /**
     * measure(0, 0) is an unconstrained measure in both directions, giving the next child's
     * natural width.
     */
    private int getNextWidth(View v) {
        View nextView = getNextChild(v);
        nextView.measure(0, 0);
        return nextView.getMeasuredWidth();
    }

    private View getNextChild(View v) {
        return getChildAt(indexOfChild(v) + 1);
    }

    /**
     * Leading and trailing go first so their widths are reserved before the content, the more
     * label and then the EditText are placed along the row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutState.usedLeft = getPaddingLeft();
        layoutState.usedRight = getPaddingRight();
        layoutState.lineCount = 0;
        layoutState.lineHeight = getLineHeight();
        // The first row is aligned on the anchor view's baseline, or centered when no anchor
        // exists.
        lineBaseline = computeBaseline(getAnchorView());

        layoutLeading();
        layoutTrailing();
        layoutBubbles();
        layoutMore();
        layoutEditText();
    }

    private void layoutLeading() {
        if (hasLeadingView) {
            View child = getChildAt(0);
            child.layout(layoutState.usedLeft, getChildTop(child), layoutState.usedLeft + child.getMeasuredWidth(), getChildBottom(child));
            layoutState.usedLeft += (int) (child.getMeasuredWidth() + firstPadding);
        }
    }

    private void layoutTrailing() {
        if (hasTrailingView) {
            View child = getChildAt(1);
            child.layout(layoutState.availableWidth - child.getMeasuredWidth() - layoutState.usedRight, getChildTop(child), layoutState.availableWidth - layoutState.usedRight, getChildBottom(child));
            layoutState.usedRight += (int) (child.getMeasuredWidth() + lastPadding);
        }
    }

    private void layoutMore() {
        // add more label
        View child = getChildAt(2);
        if (child.getVisibility() != View.GONE) {
            child.layout(layoutState.usedLeft, getChildTop(child), layoutState.usedLeft + child.getMeasuredWidth(), getChildBottom(child));
        }
    }

    /**
     * Gives -1 for no view; a view without a baseline uses its bottom as one.
     */
    private int computeBaseline(View v) {
        return v != null ? getCenteredTop(v) + getChildBaseline(v) : -1;
    }

    /**
     * Anchor priority: leading view, first content child, visible more label, trailing view, else
     * null.
     */
    @Nullable
    private View getAnchorView() {
        if (hasLeadingView) {
            return getChildAt(0);
        } else if (contentStart < getChildCount()) {
            return getChildAt(contentStart);
        } else if (getChildAt(2).getVisibility() == View.VISIBLE) {
            return getChildAt(2);
        } else if (hasTrailingView) {
            return getChildAt(1);
        }

        return null;
    }

    /**
     * Replays the measure pass: GONE children are skipped, an overflowing child starts a new row
     * and sets that row's baseline.
     */
    private void layoutBubbles() {
        for (int i = contentStart; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            boolean lineChanged = false;
            if (isOverflow(child)) {
                layoutState.startNewLine();
                lineChanged = true;
                lineBaseline = computeBaseline(child);
            }

            // Read before layout because a view without a baseline yet may gain one once laid out,
            // which triggers a second layout.
            int baseline = child.getBaseline();
            layoutChild(child);
            if (baseline < 0) {
                // layout will change baseline, relayout
                if (lineChanged) { // update baseline
                    lineBaseline = computeBaseline(child);
                }
                layoutChild(child);
            }

            // An item followed by a bubble advances by its width only, and the bubble then adds
            // the spacing, matching the total counted while measuring.
            if (!isBubble(child) && isFollowedByBubble(child)) {
                if (isFollowedByBubble(child)) {
                    layoutState.usedLeft += child.getMeasuredWidth();
                }
            } else {
                layoutState.usedLeft += child.getMeasuredWidth() + itemSpacing;
            }
        }
    }

    private void layoutChild(View child) {
        child.layout(layoutState.usedLeft, getChildTop(child), layoutState.usedLeft + child.getMeasuredWidth(), getChildBottom(child));
    }

    /**
     * The EditText stretches from the cursor to the right edge less usedRight, filling the rest of
     * its row.
     */
    private void layoutEditText() {
        if (hasEditText) {
            View editText = getChildAt(3);
            if (isOverflow(editText)) {
                layoutState.startNewLine();
                lineBaseline = computeBaseline(editText);
            }
            editText.layout(layoutState.usedLeft, getChildTop(editText), layoutState.availableWidth - layoutState.usedRight, getChildBottom(editText));
            layoutState.usedLeft += editText.getMeasuredWidth() + itemSpacing;
        }
    }

    /**
     * Baseline-aligns children that have a baseline when the row has one, otherwise centers them
     * vertically in the row.
     */
    private int getChildTop(View v) {
        return lineBaseline != -1 && v.getBaseline() != -1 ? lineBaseline - getChildBaseline(v) : getCenteredTop(v);
    }

    private int getCenteredTop(View child) {
        return (layoutState.lineHeight - child.getMeasuredHeight()) / 2 + getContentTop();
    }

    /**
     * A view without a baseline is treated as if its baseline were its bottom edge.
     */
    private int getChildBaseline(View child) {
        return child.getBaseline() == -1 ? child.getMeasuredHeight() : child.getBaseline();
    }

    private int getChildBottom(View v) {
        // Example without a baseline: lineHeight 48, height 40 and content top 0 give (48 + 40) /
        // 2 = 44, the centered top 4 plus 40.
        return lineBaseline == -1 ? (layoutState.lineHeight + v.getMeasuredHeight()) / 2 + getContentTop() : getChildTop(v) + v.getMeasuredHeight();
    }

    /**
     * Example: row 2 with lineHeight 48, lineSpacing 8 and paddingTop 4 starts at 2 * 48 + 2 * 8 +
     * 4 = 116.
     */
    private int getContentTop() {
        return layoutState.lineCount * getLineHeight() + layoutState.lineCount * (int) lineSpacing + getPaddingTop();
    }

    /**
     * Takes the tallest measured child, never below itemHeight, scanning from slot 0 until the
     * running width plus the trailing view's width passes the measured width.
     */
    public int getLineHeight() {
        int layoutWidth = getMeasuredWidth();
        int heightMax = itemHeight;

        int widthCurrent = 0;

        int rightIndicatorOffset = hasTrailingView ? getChildAt(1).getMeasuredWidth() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            int widthChild = child.getMeasuredWidth();
            int heightChild = child.getMeasuredHeight();

            if (heightMax < heightChild) {
                heightMax = heightChild;
            }

            if (widthCurrent + widthChild + rightIndicatorOffset > layoutWidth) {
                break;
            }

            widthCurrent += widthChild + itemSpacing;
        }
        
        return heightMax;
    }

    /**
     * Finds the index of the widest child View in the given range of children
     * 
     * @param start
     *            Child index to start from
     * @param end
     *            Child index to end at
     * @return index of widest child
     */
    public int indexOfWidest(int start, int end) {
        // Both ends are inclusive and ties keep the earlier index, so an empty range returns
        // start.
        int widest = start;
        for (int i = start; i <= end; i++) {
            if (getChildAt(i).getMeasuredWidth() > getChildAt(widest).getMeasuredWidth()) {
                widest = i;
            }
        }

        return widest;
    }

    /**
     * Zero or false defaults leave features off; itemHeight falls back to a dimension resource.
     */
    public void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.LetterView, defStyle, 0);

        itemSpacing = array.getDimension(ResourceIds.Styleable.LetterView_itemSpacing, 0);
        lineSpacing = array.getDimension(ResourceIds.Styleable.LetterView_lineSpacing, 0);
        firstPadding = array.getDimension(ResourceIds.Styleable.LetterView_firstPadding, 0);
        lastPadding = array.getDimension(ResourceIds.Styleable.LetterView_lastPadding, 0);
        minWidth = array.getDimension(ResourceIds.Styleable.LetterView_minWidth, 0);
        initialCount = array.getInt(ResourceIds.Styleable.LetterView_initialCount, 0);
        collapsed = array.getBoolean(ResourceIds.Styleable.LetterView_collapsible, false);
        moreLayoutId = array.getResourceId(ResourceIds.Styleable.LetterView_moreLayout, 0);
        moreTextId = array.getResourceId(ResourceIds.Styleable.LetterView_moreTextId, 0);
        moreTextFormatId = array.getResourceId(ResourceIds.Styleable.LetterView_moreTextFormat, 0);
        itemHeight = array.getDimensionPixelSize(ResourceIds.Styleable.LetterView_itemHeight, context.getResources().getDimensionPixelSize(ResourceIds.Dimen.itemHeight));
        animateLayout = array.getBoolean(ResourceIds.Styleable.LetterView_animateLayout, false);
        bubbleLayoutId = array.getResourceId(ResourceIds.Styleable.LetterView_bubbleLayout, 0);
        // The TypedArray must be recycled after use.
        array.recycle(); // Must be called
    }

    /**
     * Removes from the end so lower indices stay valid; the fixed slots and the EditText are kept.
     */
    public void removeBubbles() {
        for (int i = getChildCount() - 1; i >= contentStart; i--) {
            removeViewAt(i);
        }

    }

    /**
     * Sets only the flag; it takes effect on the next measure pass.
     */
    public void setCollapsible(boolean isCollapsible) {
        this.collapsed = isCollapsible;
    }

    /**
     * The bubble flag separates inserted bubble views from the content items.
     */
    public static class BubbleLayoutParams extends ViewGroup.LayoutParams {

        private boolean bubble;

        public BubbleLayoutParams(int width, int height, boolean bubble) {
            super(width, height);
            this.bubble = bubble;
        }
    }

    /**
     * LayoutTransition needs API level 14 or higher.
     */
    protected static boolean isLayoutTransitionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
