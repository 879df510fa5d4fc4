/*
 * Shows adapter items as a horizontal stack of slides. The front slide (currentIndex) sits at its
 * adapter offset plus a dragged offset, slides already passed sit in narrowing bands at the right
 * edge, and slides after it wait underneath. Every child is inserted at child index 0, so stack
 * index 0 is drawn last and lies on top, and drawChild clips each child, its background and its
 * shadows by the slides above it. Touches flow through onInterceptTouchEvent and onTouchEvent into
 * SlideScroller, which turns drags, flings and timed animations into onScrolled deltas on
 * GestureCallback. finishScroll then moves the front slide, repositions its neighbours through
 * adjustStack, reports to the OnSlideListener and lets fillStack add children. When a gesture
 * ends, onSettle either slides the front slide back or sends it onto the stack, and in the second
 * case onScrollEnd advances currentIndex.
 */
package ru.pelraro.view.slide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.ActionScroller;
import unnamed.SlideStackAdapter;
import unnamed.SlideStackResources;

@LogConfig(logLevel = Level.V, logTag = "SlideStack")
public class SlideStackView extends ViewGroup
{
    private static final Log log = Log.getLog(SlideStackView.class);

    /**
     * Resistance ratio at the stack edges: while dragging there, applyDeceleration lets through
     * about one pixel of movement for every 6 pixels of finger travel, and updateScrollOffset
     * keeps scrollPixels equal to scrollUnits times this value.
     */
    private final float scrollFactor = 6.0f;
    /**
     * Deceleration factor handed to the scroller when a fling, rather than a drag, pushes past an
     * edge.
     */
    private final float damping = 5.0f;

    /**
     * Turns touch moves, flings and timed animations into ScrollCallback calls on a
     * GestureCallback, which also receives its GestureDetector events.
     */
    private final SlideScroller flingScroller;
    private final int touchSlop;
    private final ViewConfiguration viewConfiguration;
    /**
     * Registered with each adapter passed to setAdapter and unregistered when that adapter is
     * replaced.
     */
    private final DataSetObserver dataObserver = new DataObserver();
    /**
     * Moves the slides stacked above the front one while the front slide is dragged left past its
     * start. The slide directly above follows the full fraction, and slides further up follow a
     * smaller share that shrinks with their distance from the current position.
     */
    private final OffsetCurve leftOffsetCurve = new OffsetCurve()
    {
        @Override
        public float scaleFactor(int currentPosition, int position, float fraction)
        {
            // Example: currentPosition 3 and fraction -0.1. Position 2 returns -0.1. Position 1
            // returns 3 * -0.1 / (5 * 2) = -0.03, and position 0 returns -0.02.
            return currentPosition - 1 != position ? 3.0f * fraction / (5.0f * (currentPosition - position)) : fraction;
        }
    };

    /**
     * Shifts the slide under the front one by a quarter of the fraction when the front slide is
     * pulled past its stacked position.
     */
    private final OffsetCurve rightOffsetCurve = new OffsetCurve()
    {
        @Override
        public float scaleFactor(int currentPosition, int position, float fraction)
        {
            return 1.0f * fraction / 4.0f;
        }
    };

    private SlideStackAdapter adapter;
    /**
     * Adapter position of the front slide. Positions below it are on the stack, and positions
     * above it lie underneath.
     */
    private int currentIndex;
    /**
     * Adapter position held at stack index 0, so position = firstIndex + stack index. setAdapter
     * sets it to -1, and fillItems sets it back to 0 when it creates the first item.
     */
    private int firstIndex;
    /**
     * getStackOffset uses this with offsetStep: a stacked slide at index i is inset firstOffset +
     * offsetStep * i pixels from the right edge.
     */
    private int firstOffset;
    private int offsetStep;
    /**
     * Extra distance added beyond the stacked position when a rightward fling picks its target.
     */
    private int stackSpacing;
    /**
     * Distance past zero, to the left, that a leftward fling aims for.
     */
    private int edgeOffset;
    /**
     * Largest leftward nudge, in pixels, that adjustStack gives the last item while the item
     * before it is still away from the stack.
     */
    private int overscrollAmount;

    private Drawable leftShadow;
    private Drawable rightShadow;

    private OnSlideListener onSlideListener;
    /**
     * Movement actually applied to the front slide for the current step, after smoothScroll has
     * filtered the raw delta at an edge.
     */
    private int pendingScroll;
    private int activePointerId;
    /**
     * Raw drag pixels collected while resisting at an edge. scrollUnits counts the filtered pixels
     * already applied from them.
     */
    private int scrollPixels;
    private int scrollUnits;
    /**
     * Extra reach to the right that a touch gets when isPointOnStack tests it with slop.
     */
    private int hitSlop;
    private boolean lastItemShadow;
    private boolean showRightShadow;
    /**
     * Set once a gesture is judged not horizontal, or left to a scrollable descendant, so the rest
     * of the gesture is not intercepted.
     */
    private boolean verticalGesture;
    /**
     * Caches the intercept decision for the rest of a gesture until UP or CANCEL resets it.
     */
    private boolean interceptingTouch;
    private boolean attached;

    /**
     * True while measure or layout runs fillStack, so that addView attaches new children without
     * requesting another layout.
     */
    private boolean inLayout;
    /**
     * Touch-down point from onInterceptTouchEvent. Drag distances and stack hit tests are measured
     * from it.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Collects the dirty areas from offsetView during one scroll step. finishScroll invalidates it
     * once, and onLayout clears it.
     */
    private final Rect invalidRect;

    public SlideStackView(Context context)
    {
        this(context, null);
    }

    public SlideStackView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.style.Theme_Black);
    }

    public SlideStackView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        readAttributes(context, attrs);

        viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        // Makes the framework ask getChildDrawingOrder, which keeps plain child order so that
        // later stack indices are drawn first and earlier ones end up on top.
        setChildrenDrawingOrderEnabled(true);

        // One callback object serves both as the ScrollCallback and as the GestureDetector
        // listener of the scroller.
        GestureCallback callback = new GestureCallback();
        flingScroller = new SlideScroller(context, callback, callback);
        invalidRect = new Rect();
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = null;
        try
        {
            a = context.getTheme().obtainStyledAttributes(attrs, SlideStackResources.Styleable.styleableAttrs, 0, 0);
            // Pixel defaults apply when an attribute is missing, for example a 150 px first inset
            // and 50 px per further slide.
            firstOffset = a.getDimensionPixelSize(SlideStackResources.Styleable.firstOffset, 150);
            offsetStep = a.getDimensionPixelSize(SlideStackResources.Styleable.offsetStep, 50);
            leftShadow = a.getDrawable(SlideStackResources.Styleable.leftShadow);
            stackSpacing = a.getDimensionPixelSize(SlideStackResources.Styleable.stackSpacing, 10);
            edgeOffset = a.getDimensionPixelSize(SlideStackResources.Styleable.edgeOffset, 10);
            overscrollAmount = a.getDimensionPixelSize(SlideStackResources.Styleable.overscrollAmount, 0);
            showRightShadow = a.getBoolean(SlideStackResources.Styleable.showRightShadow, true);
            rightShadow = a.getDrawable(SlideStackResources.Styleable.rightShadow);
            hitSlop = a.getDimensionPixelSize(SlideStackResources.Styleable.hitSlop, 0);
        }
        finally
        {
            if (a != null)
            {
                // The TypedArray is recycled in finally, so it is released even if reading an
                // attribute throws.
                a.recycle();
            }
        }
    }

    public void setAdapter(SlideStackAdapter items)
    {
        // Replacing an adapter tears down the old state first: scrolling stops, all children are
        // removed and the position goes back to 0. fillItems then restarts from position 0.
        if (adapter != null)
        {
            adapter.unregisterDataSetObserver(dataObserver);
            firstIndex = -1;
            flingScroller.cancelScroll();
            removeAllViews();
            currentIndex = 0;
            adapter = null;
        }
        if (items != null)
        {
            // Only the adapter and its observer are set here. Children are created later, when
            // measure, layout or a restore runs fillStack.
            adapter = items;
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i)
    {
        // Identity order: child list index 0 holds the newest, deepest slide, so the slide at
        // stack index 0 is drawn last, on top.
        return i;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        // Background, then the left and right shadows, are painted before the child. The child is
        // then clipped to what the slides above leave visible.
        Rect bounds = getStackedBounds(child);

        drawStackShadow(canvas, child);
        drawEdgeShadows(canvas, child);
        try
        {
            canvas.save();
            canvas.clipRect(bounds);
            return super.drawChild(canvas, child, drawingTime);
        }
        finally
        {
            canvas.restore();
        }
    }

    private void drawStackShadow(Canvas canvas, View child)
    {
        // The background area starts as the visible part of this child and is then widened so that
        // it covers the gaps around the stack.
        int position = getPositionOf(child);
        Rect bounds = getStackedBounds(child);
        // If the slide above begins further right than this child ends, the background stretches
        // to meet it and fills the gap between them.
        if (position >= 1)
        {
            Rect leftBounds = getStackedBounds(getChildAtStack(position - 1));
            if (leftBounds.left > bounds.right)
            {
                bounds.right = leftBounds.left;
            }
        }
        // The deepest child loaded extends its background to the left edge of the view, and
        // position 0 extends its background to the right edge.
        if (position == getChildCount() + firstIndex - 1)
        {
            bounds.left = getLeft();
        }
        if (position == 0)
        {
            bounds.right = getRight();
        }
        if (!bounds.isEmpty())
        {
            drawItemBackground(canvas, position, bounds);
        }
    }

    /**
     * Paints the background stored in the SlideInfo at this stack index, clipped to rect. Nothing
     * is drawn when no background was set.
     */
    public void drawItemBackground(Canvas canvas, int position, Rect rect)
    {
        Drawable background = getSlideInfoAt(position).background;

        if (background != null)
        {
            try
            {
                canvas.save();
                canvas.clipRect(rect);
                background.setBounds(rect);
                background.draw(canvas);
            }
            finally
            {
                canvas.restore();
            }
        }
    }

    /**
     * Shadows are drawn only when a left shadow drawable exists. The right shadow is a second,
     * optional layer for position 0 only.
     */
    private void drawEdgeShadows(Canvas canvas, View child)
    {
        if (leftShadow != null)
        {
            int position = getPositionOf(child);
            Rect childRect = new Rect();
            child.getHitRect(childRect);
            // The left shadow is skipped for the last adapter item unless lastItemShadow is set.
            if (position != adapter.getCount() - 1 || lastItemShadow)
            {
                Rect shadowRect = leftShadowRect(childRect);
                drawShadow(canvas, position, shadowRect, leftShadow);
            }
            if (position == 0 && showRightShadow && rightShadow != null)
            {
                Rect shadowRect = rightShadowRect(childRect);
                drawShadow(canvas, position, shadowRect, rightShadow);
            }
        }
    }

    protected void drawShadow(Canvas canvas, int position, Rect shadowRect, Drawable shadow)
    {
        // Bounds are set from the full rect before clipAbove trims it, so the drawable keeps its
        // full size and only the canvas clip hides the parts covered by slides above.
        shadow.setBounds(shadowRect);
        clipAbove(shadowRect, position);
        try
        {
            canvas.save();
            canvas.clipRect(shadowRect);
            shadow.draw(canvas);
        }
        finally
        {
            canvas.restore();
        }
    }

    /**
     * Strip as wide as the shadow's intrinsic width that ends at the child's left edge. Without a
     * left shadow the rect is empty.
     */
    private Rect leftShadowRect(Rect childRect)
    {
        return leftShadow == null ? new Rect() :
                new Rect(childRect.left - leftShadow.getIntrinsicWidth(),
                        childRect.top,
                        childRect.left,
                        childRect.bottom);
    }

    private Rect rightShadowRect(Rect childRect)
    {
        return rightShadow == null ? new Rect() :
                new Rect(childRect.right,
                        childRect.top,
                        childRect.right + rightShadow.getIntrinsicWidth(),
                        childRect.bottom);
    }

    /**
     * The child's rect in this view's coordinates, reduced by every slide drawn above it.
     */
    private Rect getStackedBounds(View child)
    {
        Rect rect = getViewRect(child);
        clipAbove(rect, getPositionOf(child));
        return rect;
    }

    private void clipAbove(Rect clipRect, int position)
    {
        if (position >= 0)
        {
            // Runs over the stack indices above position, meaning every index lower than its own,
            // and cuts each one's rect out of clipRect. A negative position leaves the rect
            // unchanged.
            for (int i = position - firstIndex - 1; i >= 0; i--)
            {
                cutOverlap(clipRect, getViewRect(getChildAtStack(i)));
            }
        }
    }

    /**
     * Like cutIntersection, but also handles r2 lying wholly inside r1. Then r2 is widened to r1's
     * full height and past r1's right edge, so everything of r1 from r2's left edge rightwards is
     * cut. Example: r1 (0,0,100,50) and inner r2 (40,10,60,20) give r1 (0,0,40,50).
     */
    private static boolean cutOverlap(Rect r1, Rect r2)
    {
        boolean changed = cutIntersection(r1, r2);
        if (!changed && r1.contains(r2))
        {
            r2.right = r1.right + 1;
            r2.top = r1.top;
            r2.bottom = r1.bottom;
            changed = cutIntersection(r1, r2);
        }
        return changed;
    }

    /**
     * Shrinks r1 by the part r2 covers when they overlap at an edge, and empties r1 if r2 covers
     * it fully. r2 is overwritten with the intersection. Example: r1 (0,0,100,50) and r2
     * (60,0,200,50) intersect at (60,0,100,50). The right side gives r1.right = 60, the top and
     * bottom both flip, and sort() restores them, leaving (0,0,60,50).
     */
    private static boolean cutIntersection(Rect r1, Rect r2)
    {
        boolean changed = false;
        if (!r1.isEmpty() && !r2.isEmpty())
        {
            if (r2.contains(r1))
            {
                r1.setEmpty();
                changed = true;
            }
            else if (!r1.contains(r2) && r2.intersect(r1))
            {
                if (r1.left == r2.left)
                {
                    r1.left = r2.right;
                    changed = true;
                }
                if (r1.right == r2.right)
                {
                    r1.right = r2.left;
                    changed = true;
                }
                if (r1.top == r2.top)
                {
                    r1.top = r2.bottom;
                    changed = true;
                }
                if (r1.bottom == r2.bottom)
                {
                    r1.bottom = r2.top;
                    changed = true;
                }
                r1.sort();
            }
        }
        return changed;
    }

    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset)
    {
        return super.getChildVisibleRect(child, r, offset);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // onSingleTapConfirmed acts on a tap only while this flag is set.
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes whatever size the parent offers. The children are then measured exactly to the
        // space their stack inset leaves.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        // Children added by fillStack during measuring go through addViewInLayout and are marked
        // needsMeasure.
        inLayout = true;
        fillStack();
        inLayout = false;
        for (int i = 0, count = getChildCount(); i < count; i += 1)
        {
            View child = getChildAtStack(i);
            if (child.getVisibility() != View.GONE)
            {
                // Width = measured width minus the inset of the slide above and the adapter
                // offset. Example: width 1080, firstIndex 0, i 1 and no adapter offset give 1080 -
                // 150 = 930. i 0 uses getStackOffset(-1) = 0 and gets the full 1080.
                int childWidthSpec = MeasureSpec.makeMeasureSpec(
                        getMeasuredWidth() - (getStackOffset(firstIndex + i - 1) + getAdapterOffset(firstIndex + i)),
                        MeasureSpec.EXACTLY);

                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Skips the first sizing, when there is no old width to scale from, and height-only
        // changes.
        if (w != oldw && oldw != 0)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAtStack(i);
                SlideInfo slideInfo = getSlideInfo(child);
                // Keeps each slide's offset as the same fraction of its usable width. Example: old
                // width 1000, inset 150 and offset 425, that is half of 850. At a new width of
                // 1200 it becomes half of 1050, which is 525.
                int newOffset = (int) ((float) slideInfo.offset
                        / (oldw - getStackOffset(slideInfo.childIndex) - getAdapterOffset(slideInfo.childIndex))
                        * (w - getStackOffset(slideInfo.childIndex) - getAdapterOffset(slideInfo.childIndex)));

                setViewOffset(child, getAdapterOffset(slideInfo.childIndex) + newOffset);
                slideInfo.offset = newOffset;
            }
            // Neighbours are laid out again from the rescaled front slide.
            adjustStack();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children created here are attached without another layout pass and measured in
        // layoutChild.
        inLayout = true;
        fillStack();
        inLayout = false;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAtStack(i);
            layoutChild(child, firstIndex + i, changed);
        }
        // A full layout repaints everything, so pending dirty areas from scroll steps are dropped.
        invalidRect.setEmpty();
    }

    protected void layoutChild(View child, int position, boolean reset)
    {
        if (child.getVisibility() != GONE)
        {
            // On a changed layout, slides before the current one are put back at their stacked
            // spots and their positions are reported again.
            if (position < currentIndex && reset)
            {
                resetChildPosition(position);
                notifyScrollListener(position);
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            SlideInfo slideInfo = getSlideInfo(child);

            // Example: position 1, offset 0, no adapter offset and getRight() 1080 give left 0 and
            // right 1080 - 150 = 930, so the right edge meets the inset edge of slide 0.
            int left = getAdapterOffset(position) + slideInfo.offset;
            int right = getStackRightEdge(position - 1) + slideInfo.offset;
            int top = 0;
            int bottom = getHeight();

            // Children added during layout missed onMeasure, so they are measured here to the
            // exact span they get.
            if (lp.needsMeasure)
            {
                lp.needsMeasure = false;
                int childWidthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
                child.measure(childWidthSpec, childHeightSpec);
            }

            child.layout(left, top, right, bottom);
        }
    }

    private void fillStack()
    {
        int lastPosition = 0;
        int edge = 0;
        if (getChildCount() > 0)
        {
            // Continues from the position after the last loaded child, with the edge taken at that
            // child's left in this view's coordinates.
            lastPosition = getLastPosition() + 1;
            View lastChild = getChildAtStack(lastPosition - firstIndex - 1);
            edge = lastChild.getLeft() - lastChild.getScrollX();
        }
        fillItems(lastPosition, edge);
        updateChildVisibility();
    }

    private void updateChildVisibility()
    {
        Rect visibleRect = new Rect();
        // The covered area starts as a zero-width strip at the right edge and grows to the left as
        // slides from the top of the stack are found visible.
        visibleRect.left = getRight();
        visibleRect.top = getTop();
        visibleRect.right = getRight();
        visibleRect.bottom = getTop() + getHeight();
        Rect parentRect = getViewRect(this);

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAtStack(i);
            Rect childRect = getViewRect(child);

            boolean visible;
            // Going from the top slide down, a child is visible only if it reaches further left
            // than everything above it and lies on screen. Otherwise the slides above cover it.
            if (childRect.left < visibleRect.left && Rect.intersects(parentRect, childRect))
            {
                visibleRect.union(childRect);
                visible = true;
            }
            else
            {
                // Only the left shadow of the child may still be on screen.
                Rect shadowRect = leftShadowRect(childRect);
                visible = shadowRect.left < visibleRect.left && Rect.intersects(parentRect, shadowRect);
            }
            // Hidden children become INVISIBLE, not GONE, so they keep their place in measure and
            // layout.
            child.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void animateSettle(boolean animated)
    {
        if (animated)
        {
            // Animates the front slide onto the stack; getNextTargetX gives the distance to its
            // stacked spot.
            flingScroller.startSmoothScroll(getNextTargetX(), 0);
        }
    }

    /**
     * Steps back one position and moves that slide by its own offset, bringing the offset to 0.
     * Nothing happens at position 0.
     */
    public void animateBack(boolean animated)
    {
        if (currentIndex > 0)
        {

            if (animated)
            {
                currentIndex--;
                flingScroller.startSmoothScroll(getSlideInfoAt(currentIndex).offset, 0);
            }
            else
            {
                currentIndex--;
                finishScroll(getSlideInfoAt(currentIndex).offset);
            }
        }
    }

    /**
     * Bounds in the parent's coordinates, minus the view's own scroll, with the view's width and
     * height.
     */
    public final Rect getViewRect(View view)
    {
        Rect rect = new Rect();
        rect.left = view.getLeft() - view.getScrollX();
        rect.top = view.getTop() - view.getScrollY();
        rect.right = rect.left + (view.getRight() - view.getLeft());
        rect.bottom = rect.top + (view.getBottom() - view.getTop());
        return rect;
    }

    private void fillItems(int lastPosition, int edge)
    {
        if (adapter == null || adapter.getCount() == 0)
        {
            return;
        }
        // Loads items up to at least one past the current position, and further while the last
        // edge is still right of the view's left. The loop ends at the adapter's count.
        for (int i = lastPosition; i <= currentIndex + 1 || edge > getLeft(); i++)
        {
            if (i >= adapter.getCount())
            {
                break;
            }

            // After setAdapter sets firstIndex to -1, the first item created starts the stack
            // again at position 0.
            if (firstIndex == -1)
            {
                firstIndex = 0;
            }

            // The adapter adds the view through addView between startUpdate and finishUpdate.
            adapter.startUpdate(this);
            adapter.instantiateItem(this, i);
            // Next edge: a passed item stands at its adapter offset, and any other item at the
            // inset edge of the slide above.
            edge = currentIndex > i ? getAdapterOffset(i) : getStackRightEdge(i - 1);
            adapter.finishUpdate(this);
        }
    }

    /**
     * Marks the slide unsettled and shifts it by getItemTargetX, which leaves its left edge at its
     * stacked right edge. Example: position 0, offset 0, no adapter offset and width 1080 give a
     * shift of -930 and an offset of 930.
     */
    private void resetChildPosition(int position)
    {
        View reflectionView = getChildAtStack(position - firstIndex);
        getSlideInfo(reflectionView).settled = false;
        int offset = getItemTargetX(position);

        offsetView(reflectionView, offset);
    }

    public int getPositionOf(View view)
    {
        View stackView;
        try
        {
            // Climbs from view through its parents until the next parent is this view, so a
            // descendant at any depth maps to the stack child that holds it.
            do
            {
                stackView = (View) view.getParent();
                if (stackView.equals(this))
                {
                    break;
                }
                view = stackView;
            }
            while (true);
        }
        catch (ClassCastException e)
        {
            // Reached when a parent on the way up is not a View, that is, view does not sit inside
            // this stack.
            return -1;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            if (getChildAtStack(i).equals(view))
            {
                return i + firstIndex;
            }
        }

        return -1;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Layout params of the wrong type are replaced with this class's default params.
        final ViewGroup.LayoutParams useParams = checkLayoutParams(params) ? params : generateLayoutParams(params);
        final LayoutParams layoutParams = (LayoutParams) useParams;

        SlideInfo slideInfo = getSlideInfo(child);
        // The child count before adding becomes its stack index, since every child is inserted at
        // child index 0.
        slideInfo.childIndex = getChildCount();
        if (adapter != null)
        {
            slideInfo.background = adapter.getBackground(slideInfo.childIndex);
        }

        // During measure or layout the child is attached without requesting a new layout and is
        // flagged so that layoutChild measures it.
        if (inLayout)
        {
            layoutParams.needsMeasure = true;
            addViewInLayout(child, 0, useParams);
        }
        else
        {
            super.addView(child, 0, useParams);
        }

        // A child created for a position already passed, for example after a restore, goes
        // straight to its stacked spot.
        if (slideInfo.childIndex < currentIndex)
        {
            resetChildPosition(slideInfo.childIndex);
        }
    }

    /**
     * Adapter position of the deepest loaded child, or firstIndex - 1 when there are no children.
     */
    public int getLastPosition()
    {
        return firstIndex + getChildCount() - 1;
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Saves both indices and the adapter's own state. Children are not saved and are rebuilt
        // from the adapter on restore.
        final Parcelable superState = super.onSaveInstanceState();
        SlideStackState state = new SlideStackState(superState);
        state.firstIndex = firstIndex;
        state.currentIndex = currentIndex;
        if (adapter != null)
        {
            state.adapterState = adapter.saveState();
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof SlideStackState)
        {
            SlideStackState stackState = (SlideStackState) state;
            super.onRestoreInstanceState(stackState.getSuperState());
            firstIndex = stackState.firstIndex;
            currentIndex = stackState.currentIndex;
            // The stack is rebuilt only if an adapter is already set. Otherwise only the indices
            // are restored.
            if (adapter != null)
            {
                adapter.restoreState(stackState.adapterState, null);
                fillStack();
            }
        }
        else
        {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Edge flag means a swipe started from outside the view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)
        {
            return false;
        }
        else if ((ev.getAction() & MotionEventCompat.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
        {
            // A secondary finger lifting only hands the drag to the remaining pointer, and the
            // scroller does not see the event.
            onActionPointerUp(ev);
            return true;
        }

        // A fresh press on the stack steps the position back before the scroller sees the touch.
        if (!flingScroller.isSwiping() && ev.getAction() == MotionEvent.ACTION_DOWN)
            onSingleTapBack();

        return flingScroller.onTouch(this, ev);
    }

    /**
     * Steps currentIndex back by one when the touch-down point, with hitSlop, falls on the stack.
     */
    private void onSingleTapBack()
    {
        if (isPointOnStack(true))
        {
            currentIndex -= 1;
        }
    }

    /**
     * Combines the hit rects of every slide on the stack, from the one above the current slide up
     * to index 0, and tests the touch-down point against it. With includeSlop, a point counts if
     * moving it hitSlop px right lands inside. Example: stack 930..1080 and hitSlop 20 accept x
     * 915.
     */
    private boolean isPointOnStack(boolean includeSlop)
    {
        int x = (int) touchDownX;
        int y = (int) touchDownY;
        // Stack index of the slide above the current one. At position 0 it is -1, and the loop
        // finds nothing.
        int position = getPreviousIndex();
        boolean touchingStack = false;
        Rect stackRect = new Rect();
        while (position >= 0 && !touchingStack)
        {
            View layoutItem = getChildAtStack(position);
            Rect viewRect = new Rect();
            layoutItem.getHitRect(viewRect);
            stackRect.union(viewRect);
            if (stackRect.contains(x, y) || (includeSlop && stackRect.contains(x + hitSlop, y)))
            {
                touchingStack = true;
            }
            position -= 1;
        }
        return touchingStack;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        final int action = MotionEventCompat.getActionMasked(ev);

        // The end of a gesture resets the decision and lets the scroller settle whatever was
        // dragged.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
        {
            // Release the drag.
            interceptingTouch = false;
            verticalGesture = false;
            flingScroller.finishSwipe();
            return false;
        }

        // Once a gesture has been decided, later events follow that decision without testing
        // again.
        if (action != MotionEvent.ACTION_DOWN)
        {
            if (interceptingTouch)
            {
                return true;
            }
            else if (verticalGesture)
            {
                return false;
            }
        }

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
            {
                final float dx;
                final float xDiff;
                final float yDiff;
                // A drag the scroller is already tracking keeps being intercepted.
                if (flingScroller.isDragging())
                {
                    return true;
                }

                // Without a known active pointer, or if it is missing from this event, the move is
                // ignored.
                final int activePointerId = SlideStackView.this.activePointerId;
                if (activePointerId == -1)
                {
                    break;
                }

                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                if (pointerIndex < 0 || pointerIndex >= MotionEventCompat.getPointerCount(ev))
                {
                    break;
                }
                final float x = MotionEventCompat.getX(ev, pointerIndex);

                dx = x - touchDownX;
                xDiff = Math.abs(dx);

                final float y = MotionEventCompat.getY(ev, pointerIndex);
                yDiff = Math.abs(y - touchDownY);

                // A descendant under the finger that can scroll in this direction keeps the
                // gesture, unless the finger started on the stack.
                if (dx != 0 && canScrollChild(this, false, (int) dx, (int) x, (int) y) && !isPointOnStack(false))
                {
                    verticalGesture = true;
                    return false;
                }

                // The stack takes the drag once horizontal travel passes touchSlop and is more
                // than twice the vertical travel. Example: touchSlop 16 with dx 30 and dy 10 is
                // taken. With dy 20 it is not, and since 20 > 16 the gesture is treated as
                // vertical.
                if (xDiff > touchSlop && 0.5f * xDiff > yDiff)
                {
                    // The event is rewritten as a down so the scroller records the starting x and
                    // stops any animation before the drag moves begin.
                    ev.setAction(MotionEvent.ACTION_DOWN);
                    onSingleTapBack();
                    flingScroller.onTouch(this, ev);
                    interceptingTouch = true;
                }
                else if (yDiff > touchSlop)
                {
                    verticalGesture = true;
                }

                break;
            }

            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                flingScroller.setActivePointer(activePointerId);

                // A press intercepts at once if a swipe is still running or it lands on the stack.
                // Otherwise children get the chance first.
                if (!flingScroller.isSwiping() && !isPointOnStack(false))
                {
                    interceptingTouch = false;
                    verticalGesture = false;
                }
                else
                {
                    interceptingTouch = true;
                    verticalGesture = false;
                }
                return interceptingTouch;

            case MotionEvent.ACTION_POINTER_UP:
                onActionPointerUp(ev);
                break;
            default:
                break;
        }

        return interceptingTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // With no children every touch is refused, so it passes to views behind this one.
        return getChildCount() != 0 && super.dispatchTouchEvent(ev);
    }

    private void onActionPointerUp(MotionEvent ev)
    {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId)
        {
            // When the tracked finger lifts, the other of the first two pointers takes over. Its x
            // is given to the scroller so the drag does not jump, and running motion stops.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            final float x = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            flingScroller.setActivePointer(activePointerId);
            flingScroller.setLastX(x);
            flingScroller.cancelScroll();
        }
    }

    /**
     * SlideInfo lives in a view tag, created on first access, so it moves with the view.
     */
    private SlideInfo getSlideInfo(View child)
    {
        SlideInfo slideInfo = (SlideInfo) child.getTag(SlideStackResources.Ids.slideInfoTag);
        if (slideInfo == null)
        {
            slideInfo = new SlideInfo();
            child.setTag(SlideStackResources.Ids.slideInfoTag, slideInfo);
        }
        return slideInfo;
    }

    protected boolean canScrollChild(View v, boolean checkV, int dx, int x, int y)
    {
        if (v instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int childCount = group.getChildCount();
            // Checks children from the last to the first, in local coordinates shifted by scroll
            // and child position, and recurses into the one under the point.
            for (int i = childCount - 1; i >= 0; i--)
            {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScrollChild(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop()))
                {
                    return true;
                }
            }
        }

        return canScroll(v, checkV, dx);
    }

    /**
     * True only for descendants, not for the start view. The direction is -dx because a finger
     * moving right moves content toward its start.
     */
    public boolean canScroll(View v, boolean checkV, int dx)
    {
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    private SlideInfo getSlideInfoAt(int childIndex)
    {
        return getSlideInfo(getChildAtStack(childIndex));
    }

    /**
     * Maps a stack index to a child index. Example: with 4 children, stack 0 is child 3, the first
     * one added.
     */
    private View getChildAtStack(int index)
    {
        return getChildAt(getChildCount() - 1 - index);
    }

    private int getCurrentChildIndex()
    {
        return currentIndex - firstIndex;
    }

    /**
     * Stack index of the slide directly above the current one, or -1 at position 0.
     */
    private int getPreviousIndex()
    {
        return currentIndex > 0 ? currentIndex - firstIndex - 1 : -1;
    }

    /**
     * Distance in offsetView's convention from the slide's current left edge to its stacked right
     * edge. Negative means it still has to move right.
     */
    private int getItemTargetX(int index)
    {
        int itemBase = getStackRightEdge(index);
        SlideInfo slideInfo = getSlideInfoAt(index - firstIndex);
        return (slideInfo.offset + getAdapterOffset(index)) - itemBase;
    }

    /**
     * getItemTargetX for the current slide: how far it must travel to reach the stack.
     */
    private int getNextTargetX()
    {
        int itemBase = getStackRightEdge(currentIndex);
        SlideInfo slideInfo = getSlideInfoAt(getCurrentChildIndex());
        return (slideInfo.offset + getAdapterOffset(currentIndex)) - itemBase;
    }

    private int getStackRightEdge(int index)
    {
        return getRight() - getStackOffset(index);
    }

    /**
     * Inset from the right edge of the slide at a stack index. Example: index -1 gives 0, index 0
     * gives 150 and index 2 gives 250 with the defaults.
     */
    private int getStackOffset(int index)
    {
        return index < 0 ? 0 : firstOffset + (offsetStep * index);
    }

    private int getAdapterOffset(int index)
    {
        return adapter == null ? 0 : adapter.getItemOffset(index);
    }

    /**
     * One scroll step: smoothScroll filters the delta into pendingScroll, the front slide moves by
     * it, the neighbours follow, the listener hears the new state and fillStack loads any slides
     * now needed.
     */
    private void finishScroll(int offset)
    {
        smoothScroll(offset);
        offsetView(getChildAtStack(getCurrentChildIndex()), pendingScroll);
        adjustStack();
        notifyPosition();
        fillStack();

        // All dirty areas collected by offsetView in this step are invalidated together.
        if (!invalidRect.isEmpty())
        {
            invalidate(invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom);
            invalidRect.setEmpty();
        }
    }

    private void notifyPosition()
    {
        notifyScrollListener(currentIndex);
    }

    private void notifyScrollListener(int i)
    {
        if (onSlideListener != null)
        {
            float slideFraction = getSlideFraction(i);
            onSlideListener.onSlideChanged(i, slideFraction, getItemEnd(i));
        }
    }

    /**
     * Left edge of the slide, as offset plus adapter offset.
     */
    private int getItemEnd(int i)
    {
        SlideInfo slideInfo = getSlideInfoAt(i);
        return slideInfo.offset + getAdapterOffset(i);
    }

    private void notifySelectionChanged()
    {
        if (onSlideListener != null)
        {
            onSlideListener.onPositionSelected(currentIndex);
        }
    }

    /**
     * Offset as a share of the slide's usable width. Example: width 1080, stack index 0 and no
     * adapter offset give 465 / (1080 - 150) = 0.5.
     */
    private float getSlideFraction(int index)
    {
        SlideInfo slideInfo = getSlideInfoAt(index);
        return (float) slideInfo.offset / (getWidth() - getStackOffset(slideInfo.childIndex) - getAdapterOffset(slideInfo.childIndex));
    }

    /**
     * Relative move: a positive offset moves the view left and lowers its stored offset. The old
     * and new areas, shadows included, go into invalidRect to be repainted later.
     */
    private void offsetView(View view, int offset)
    {
        SlideInfo slideInfo = getSlideInfo(view);
        Rect dirtyRect = getViewBoundsWithShadow(view);
        slideInfo.offset -= offset;
        view.offsetLeftAndRight(-offset);
        Rect newRect = getViewBoundsWithShadow(view);
        dirtyRect.union(newRect);
        invalidRect.union(dirtyRect);
    }

    /**
     * Absolute move: puts the view's left at offset, stores the offset relative to the adapter
     * offset, and invalidates the old and new areas at once.
     */
    private void setViewOffset(View view, int offset)
    {
        SlideInfo slideInfo = getSlideInfo(view);
        Rect dirtyRect = getViewBoundsWithShadow(view);
        slideInfo.offset = offset - getAdapterOffset(slideInfo.childIndex);
        view.offsetLeftAndRight(offset - view.getLeft());
        Rect newRect = getViewBoundsWithShadow(view);
        dirtyRect.union(newRect);
        invalidate(dirtyRect);
    }

    /**
     * The view's rect widened by its left shadow and, for position 0 with showRightShadow, by the
     * right shadow. The right shadow is counted only when the left one is non-empty.
     */
    private Rect getViewBoundsWithShadow(View view)
    {
        Rect result = getViewRect(view);
        Rect shadowRect = leftShadowRect(result);
        if (!shadowRect.isEmpty())
        {
            result.union(shadowRect);
            if (getPositionOf(view) == 0 && showRightShadow)
            {
                Rect rightShadowRect = rightShadowRect(result);
                if (!rightShadowRect.isEmpty())
                {
                    result.union(rightShadowRect);
                }
            }
        }
        return result;
    }

    protected void adjustStack()
    {
        layoutLeftItems();
        layoutRightItems();
        int lastActualIndex = adapter.getCount() - 1;
        // The nudge applies only when the last adapter item is loaded and the current slide is
        // neither the last one nor pulled past its end.
        if (!isAtEnd() && getChildCount() > lastActualIndex && currentIndex < lastActualIndex)
        {
            int numNotches = -overscrollAmount;
            int previousIndex = lastActualIndex - 1;
            SlideInfo slideInfo = getSlideInfoAt(previousIndex);
            int stackedWidth = getStackRightEdge(previousIndex) - getAdapterOffset(previousIndex);
            // The last item shifts left by overscrollAmount times how far the item before it is
            // from its stacked spot. Example: overscrollAmount 40, stacked width 900 and offset
            // 450 give fraction 0.5 and a shift of -20. At an offset of 900 or more the shift is
            // 0.
            float fraction = 1.0f - (float) Math.max(Math.min(slideInfo.offset, stackedWidth), 0) / stackedWidth;
            int offset = (int) (fraction * numNotches);
            setViewOffset(getChildAtStack(lastActualIndex), getAdapterOffset(lastActualIndex) + offset);
        }
    }

    protected void layoutRightItems()
    {
        if (isAtEnd())
        {
            // When the front slide is pulled past its stacked spot, the slide under it shifts by a
            // quarter of the overshoot.
            SlideInfo settledSlide = getSlideInfo(getChildAtStack(getCurrentChildIndex()));
            int itemBase = settledSlide.offset + getAdapterOffset(getCurrentChildIndex());
            int stackWidth = getStackRightEdge(getCurrentChildIndex());
            // Negative when at the end. Example: width 1000 and an overshoot of 200 give -0.2, so
            // the curve returns -0.05 and the slide beneath moves 50 px right of its adapter
            // offset.
            float fractionRemaining = (float) (stackWidth - itemBase) / getWidth();
            int rightIndex = currentIndex - firstIndex + 1;
            if (rightIndex < getChildCount())
            {
                View rightView = getChildAtStack(rightIndex);
                SlideInfo rightSlide = getSlideInfo(rightView);
                float curveFactor = rightOffsetCurve.scaleFactor(currentIndex, firstIndex + rightIndex, fractionRemaining);
                int rightOffset = getAdapterOffset(rightSlide.childIndex) - Math.round(curveFactor * getWidth());
                setViewOffset(rightView, rightOffset);
            }
        }
        else
        {
            // Otherwise every slide under the front one returns to its plain adapter offset.
            for (int i = currentIndex - firstIndex + 1; i < getChildCount(); i++)
            {
                View child = getChildAtStack(i);
                setViewOffset(child, getAdapterOffset(getSlideInfo(child).childIndex));
            }
        }
    }

    protected void layoutLeftItems()
    {
        if (isAtStart())
        {
            // When the front slide is dragged left of where it started, the stacked slides follow
            // by leftOffsetCurve. Example: width 1000 and offset -100 give -0.1, moving the slide
            // directly above by -100 px.
            float fractionSettled = (float) getSlideInfoAt(currentIndex).offset / getWidth();
            for (int i = currentIndex - firstIndex - 1; i >= 0; i--)
            {
                View child = getChildAtStack(i);

                SlideInfo slideInfo = getSlideInfo(child);
                float settledCurve = leftOffsetCurve.scaleFactor(currentIndex, firstIndex + i, fractionSettled);
                int leftOffset = Math.round(settledCurve * getWidth());
                setViewOffset(child, leftOffset + getStackRightEdge(slideInfo.childIndex));
            }
        }
        else
        {
            // Otherwise each stacked slide sits exactly at its own inset edge.
            for (int i = currentIndex - firstIndex - 1; i >= 0; i--)
            {
                View child = getChildAtStack(i);
                setViewOffset(child, getStackRightEdge(getSlideInfo(child).childIndex));
            }
        }
    }

    private void smoothScroll(int offset)
    {
        pendingScroll = offset;
        // Resistance applies only while the user moves further past an edge: right at the end
        // (negative delta) or left at the start. Settling animations are never filtered.
        if (flingScroller.isSettling())
            updateScrollOffset(offset);
        else if (pendingScroll < 0 && isAtEnd())
            applyDeceleration(offset);
        else if (pendingScroll > 0 && isAtStart())
            applyDeceleration(offset);
        else
            updateScrollOffset(offset);
    }

    /**
     * At an edge the applied deltas add into scrollUnits, and scrollPixels is set to match. Away
     * from the edges both reset, so the next resistance starts fresh.
     */
    private void updateScrollOffset(int offset)
    {
        pendingScroll = offset;
        if (isAtEdge())
        {
            scrollUnits += offset;
            scrollPixels = (int) (scrollUnits * scrollFactor);
        }
        else
        {
            scrollUnits = 0;
            scrollPixels = 0;
        }
    }

    private void applyDeceleration(int offset)
    {
        // During a fling the delta passes unchanged and the scroller is told to decelerate harder
        // instead.
        if (!flingScroller.isDragging())
        {
            flingScroller.setDecelerationFactor(damping);
            return;
        }

        scrollPixels += offset;
        // Example: starting from 0, a drag of -10 gives -10 / 6 = -1, so 1 px moves. The next -10
        // makes -20 / 6 = -3, so 2 more px move. The remainder stays in scrollPixels.
        int filteredScroll = (int) (scrollPixels / scrollFactor) - scrollUnits;
        scrollUnits += filteredScroll;
        pendingScroll = filteredScroll;
    }

    private boolean isAtEdge()
    {
        return isAtEnd() || isAtStart();
    }

    /**
     * True when the last loaded slide is dragged right of its adapter offset, or the front slide's
     * left edge is past its stacked right edge.
     */
    private boolean isAtEnd()
    {
        SlideInfo slideInfo = getSlideInfoAt(getCurrentChildIndex());
        return currentIndex == firstIndex + getChildCount() - 1 && slideInfo.offset > getAdapterOffset(slideInfo.childIndex)
                || slideInfo.offset + getAdapterOffset(currentIndex) > getStackRightEdge(currentIndex);
    }

    /**
     * True when the front slide's right edge plus its offset falls left of the inset edge of the
     * slide above it.
     */
    private boolean isAtStart()
    {
        View frontChild = getChildAtStack(getCurrentChildIndex());
        SlideInfo slideInfo = getSlideInfo(frontChild);
        return frontChild.getRight() + slideInfo.offset < getStackRightEdge(currentIndex - 1);
    }

    public int getCurrentPosition()
    {
        return currentIndex;
    }

    public void setOnSlideListener(OnSlideListener slideListener)
    {
        this.onSlideListener = slideListener;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }

    public void setItemDrawable(int position, Drawable drawable)
    {
        getSlideInfoAt(position).background = drawable;
    }

    /**
     * Maps a drag fraction to a share of the width by which a neighbouring slide moves.
     */
    interface OffsetCurve
    {
        public float scaleFactor(int settledIndex, int currentIndex, float fractionRemaining);
    }

    /**
     * Callbacks from SlideScroller: start and end of a whole swipe, each movement delta, and the
     * moment a gesture is released to settle.
     */
    public interface ScrollCallback
    {
        public void onScrollStart();

        public void onScrolled(int offset);

        public void onScrollEnd();

        public void onSettle();
    }

    /**
     * Runs swipes as a small state machine. A drag or message-0 animation moves the slides,
     * finishSwipe starts the settle animation as message 1, and the end of message 1 ends the
     * swipe.
     */
    public static class SlideScroller extends ActionScroller implements View.OnTouchListener
    {
        private final ScrollCallback callback;
        private final GestureDetector gestureDetector;
        private final Handler handler = new ScrollHandler();
        /**
         * -1 means no tracked pointer, and down and move events are then ignored for dragging.
         */
        private int activePointerId = -1;
        private boolean settling;
        private boolean dragging;
        private boolean swiping;
        private float lastTouchX;
        private int lastX;

        final class ScrollHandler extends Handler
        {
            @Override
            public void handleMessage(Message msg)
            {
                SlideScroller.this.computeScrollOffset();
                int currentX = SlideScroller.this.getCurrX();
                // Reports only the change since the last step, so the deltas of one animation add
                // up to its full distance.
                int distance = lastX - currentX;
                lastX = currentX;

                if (distance != 0)
                {
                    callback.onScrolled(-distance);
                }

                // Snaps the animation to done within a pixel of its final x so it cannot repost
                // endlessly.
                if (Math.abs(currentX - SlideScroller.this.getFinalX()) < 1)
                {
                    SlideScroller.this.forceFinished(true);
                }
                if (!isFinished())
                {
                    handler.sendEmptyMessage(msg.what);
                }
                else if (msg.what == 0)
                {
                    finishSwipe();
                }
                else
                {
                    endSwipe();
                }
            }
        }

        public SlideScroller(Context context, ScrollCallback callback, GestureDetector.OnGestureListener gestureListener)
        {
            super(context);
            this.callback = callback;
            gestureDetector = new GestureDetector(context, gestureListener);
            gestureDetector.setIsLongpressEnabled(false);
        }

        public void startSmoothScroll(int offset, int velocity)
        {
            forceFinished(true);
            // Animations start from x 0, so each getCurrX is the distance covered so far.
            lastX = 0;
            startScroll(0, 0, offset, 0, velocity == 0 ? 500 : velocity);
            postMessage(0);
            // Counts as a swipe, so onScrollStart fires if no swipe was running.
            beginSwipe();
        }

        public void startFling(int distance)
        {
            lastX = 0;
            // Flings from 0 with the given velocity and X limits near the full int range, so only
            // deceleration stops it.
            fling(lastX, 0, distance, 0, -2147483647, 2147483647, 0, 0);
            postMessage(0);
        }

        public void cancelScroll()
        {
            forceFinished(true);
            removeMessages();
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press stops running motion and becomes the reference point for the next
                    // move deltas.
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    if (pointerIndex != -1)
                    {
                        lastTouchX = MotionEventCompat.getX(ev, pointerIndex);
                        settling = false;
                        forceFinished(true);
                        removeMessages();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int pointerIdx = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    if (pointerIdx != -1)
                    {
                        final float x = MotionEventCompat.getX(ev, pointerIdx);
                        // Delta since the last move, sent negated because finger travel to the
                        // right moves the slides right.
                        int dx = (int) (x - lastTouchX);
                        if (dx != 0)
                        {
                            dragging = true;
                            beginSwipe();
                            callback.onScrolled(-dx);
                            lastTouchX = x;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Release settles the swipe unless the detector used the event, as with a fling. At an
            // edge it settles anyway, which replaces a running fling.
            if (!gestureDetector.onTouchEvent(ev) || ((SlideStackView) v).isAtEdge())
            {
                if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    finishSwipe();
                }
            }

            return true;
        }

        /**
         * Keeps at most one pending step message, of the given kind.
         */
        private void postMessage(int what)
        {
            removeMessages();
            handler.sendEmptyMessage(what);
        }

        private void removeMessages()
        {
            handler.removeMessages(0);
            handler.removeMessages(1);
        }

        /**
         * onSettle may start a smooth scroll, which posts message 0. postMessage(1) then replaces
         * it, so that animation runs as the settle phase and ends the swipe.
         */
        private void finishSwipe()
        {
            settling = true;
            callback.onSettle();
            postMessage(1);
        }

        /**
         * onScrollStart fires once per swipe. Later drags and animations in the same swipe only
         * keep it marked.
         */
        private void beginSwipe()
        {
            if (!swiping)
            {
                settling = false;
                swiping = true;
                callback.onScrollStart();
            }
        }

        /**
         * onScrollEnd fires once per swipe, and later calls do nothing until a new swipe begins.
         */
        void endSwipe()
        {
            if (swiping)
            {
                settling = false;
                callback.onScrollEnd();
                swiping = false;
            }
        }

        boolean isSwiping()
        {
            return swiping;
        }

        boolean isSettling()
        {
            return settling;
        }

        boolean isDragging()
        {
            return dragging;
        }

        void setActivePointer(int pointerId)
        {
            activePointerId = pointerId;
        }

        /**
         * Resets both the animation and the touch reference x, so the next delta counts from the
         * new pointer.
         */
        void setLastX(float x)
        {
            lastX = (int) x;
            lastTouchX = x;
        }
    }

    public interface OnSlideListener
    {
        /**
         * position is the adapter position, slidePercent is its offset as a share of usable width,
         * and offset is its left edge in pixels.
         */
        void onSlideChanged(int position, float slidePercent, int offset);

        void onPositionSelected(int position);
    }

    /**
     * Per-child slide state kept in a view tag. The background is held but not parceled.
     */
    public static final class SlideInfo implements Parcelable
    {
        /**
         * Horizontal shift of the slide from its adapter offset, in pixels. The view's left always
         * equals the adapter offset plus this.
         */
        private int offset = 0;
        /**
         * False while the slide is headed onto the stack. onScrollEnd then advances the position.
         */
        private boolean settled = true;
        /**
         * Stack index assigned when the child was added.
         */
        private int childIndex = -1;
        private Drawable background;

        public static final Creator CREATOR = new Creator()
        {
            @Override
            public SlideInfo createFromParcel(Parcel source)
            {
                return new SlideInfo(source);
            }

            @Override
            public SlideInfo[] newArray(int size)
            {
                return new SlideInfo[size];
            }
        };

        public SlideInfo()
        {
        }

        public SlideInfo(Parcel source)
        {
            // Reads in exactly the order writeToParcel writes: offset, settled as 0 or 1, and
            // childIndex.
            offset = source.readInt();
            settled = source.readInt() != 0;
            childIndex = source.readInt();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(offset);
            dest.writeInt(settled ? 1 : 0);
            dest.writeInt(childIndex);
        }
    }

    public static final class SlideStackState extends BaseSavedState
    {
        public static final Creator<SlideStackState> CREATOR = new Creator<SlideStackState>()
        {
            @Override
            public SlideStackState createFromParcel(Parcel source)
            {
                return new SlideStackState(source);
            }

            @Override
            public SlideStackState[] newArray(int size)
            {
                return new SlideStackState[size];
            }
        };
        private Parcelable adapterState;
        private int firstIndex;
        private int currentIndex;

        public SlideStackState(Parcelable superState)
        {
            super(superState);
        }

        public SlideStackState(Parcel in)
        {
            // Reads fields in the order writeToParcel writes them, after the base state.
            super(in);
            firstIndex = in.readInt();
            currentIndex = in.readInt();
            adapterState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(firstIndex);
            out.writeInt(currentIndex);
            out.writeParcelable(adapterState, flags);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * Set for children added during layout, so that layoutChild measures them before placing
         * them.
         */
        boolean needsMeasure;

        public LayoutParams()
        {
            // Default params fill the parent in both directions.
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
        }
    }

    final class GestureCallback extends GestureDetector.SimpleOnGestureListener implements ScrollCallback
    {
        /**
         * Position last reported through onPositionSelected, first set at the start of the first
         * swipe.
         */
        private int lastPosition = -1;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A confirmed tap on the stack while attached animates back by one position. Other
            // taps fall through to the default handling.
            if (attached && isPointOnStack(false))
                animateBack(true);
            else
                return super.onSingleTapConfirmed(e);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (flingScroller.isDragging())
                ;

            // Aims the front slide either at its stacked spot plus stackSpacing for a rightward
            // fling, or just past zero, and starts a fling that comes to rest about there.
            SlideInfo frontInfo = getSlideInfoAt(currentIndex);
            int fling = computeFlingTarget(velocityX);
            int distance = fling - frontInfo.offset;

            float speed = computeFlingSpeed(distance);
            flingScroller.startFling((int) -speed);
            return true;
        }

        private int computeFlingTarget(float velocityX)
        {
            int target;
            // Rightward: distance from adapter offset to stacked edge, plus spacing. Leftward:
            // -edgeOffset.
            if (velocityX > 0)
                target = (getStackRightEdge(currentIndex) - getAdapterOffset(currentIndex)) + stackSpacing;
            else
                target = 0 - edgeOffset;
            return target;
        }

        /**
         * Start speed from v = sqrt(2 * a * d), using the scroller's default deceleration, so a
         * uniformly slowing fling stops after the given distance. The sign follows the distance.
         */
        private float computeFlingSpeed(int distance)
        {
            float distFromDest = Math.abs(distance);
            float absAccel = flingScroller.getDefaultDeceleration() * 2.0f * distFromDest;
            float speed = (float) Math.sqrt(absAccel);
            if (distance < 0)
                speed = -speed;
            return speed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Drag movement is handled in SlideScroller.onTouch, so scroll events only report
            // being consumed.
            return true;
        }

        @Override
        public void onScrolled(int offset)
        {
            // Each nonzero delta from a drag or animation becomes one scroll step.
            if (offset != 0)
                finishScroll(offset);
        }

        @Override
        public void onScrollStart()
        {
            if (lastPosition == -1)
                lastPosition = currentIndex;
        }

        @Override
        public void onScrollEnd()
        {
            // A slide sent to the stack marks itself unsettled in onSettle, so the swipe ends one
            // position further on.
            if (!getSlideInfoAt(getCurrentChildIndex()).settled)
            {
                currentIndex += 1;
            }

            // Selection is reported only when the position differs from the last one reported.
            if (currentIndex != lastPosition)
            {
                notifySelectionChanged();
                lastPosition = currentIndex;
            }

            pendingScroll = 0;
        }

        @Override
        public void onSettle()
        {
            SlideInfo settledSlide = getSlideInfoAt(currentIndex);
            // Index of the slide underneath, or the slide itself if it is the deepest loaded.
            int backViewIdx = settledSlide.childIndex + (settledSlide.childIndex < getChildCount() - 1 ? 1 : 0);
            // A slide moved no more than half the width of the slide under it returns to offset 0.
            // Example: that slide is 880 wide and the offset is 500, above 440, so it goes to the
            // stack, unless it is the last adapter item.
            if (settledSlide.offset <= getChildAtStack(backViewIdx).getWidth() / 2)
            {
                settledSlide.settled = true;
                flingScroller.startSmoothScroll(settledSlide.offset, 0);
            }
            else if (currentIndex == adapter.getCount() - 1)
            {
                settledSlide.settled = true;
                flingScroller.startSmoothScroll(settledSlide.offset, 0);
            }
            else
            {
                int nextTargetX = getNextTargetX();
                settledSlide.settled = false;
                flingScroller.startSmoothScroll(nextTargetX, 0);
            }
        }
    }

    final static class DataObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
        }

        @Override
        public void onInvalidated()
        {
        }
    }
}
