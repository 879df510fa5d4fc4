/*
 * Lets the user swipe a row sideways to reveal a second child, a QuickActionLayout of actions,
 * from the right edge. Child 0 is the content and child 1 the action layout; onLayout shifts both
 * left by scrollOffset. Touches pass through onInterceptTouchEvent to a GestureDetector whose
 * GestureListener turns drags into applyScroll calls and flings into scroller animations. Each
 * animation advances one step per ScrollHandler message in onScrollStep. The offset, open flag and
 * scroll state are mirrored in a QuickActionStateHolder; restoreState takes the holder's scroller,
 * detector and handler and points them at this view.
 */
package ru.pelraro.fragments.view.quickactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.QuickActionAdapter;
import unnamed.QuickActionStateHolder;
import unnamed.QuickActionResources;
import unnamed.ActionScroller;

@LogConfig(logLevel = Level.D, logTag = "QuickActions")
public class QuickActionView extends ViewGroup {

    /**
     * Duration passed to every settle animation that animateScrollTo and settleOpen start.
     */
    private static final int DURATION_SETTLE = 250;

    /**
     * The scroll states double as ScrollHandler message codes: each message's what is the state
     * whose next step it runs.
     */
    private static final int STATE_IDLE = -1;
    private static final int STATE_SCROLL_OPEN = 0;
    private static final int STATE_SCROLL_CLOSE = 1;
    private static final int STATE_SCROLL_SETTLE = 2;
    private static final int STATE_FLING_OPEN = 3;

    /**
     * Paging touch slop; a horizontal move must exceed it before this view intercepts.
     */
    private final int touchSlop;
    private float downX;
    private float downY;

    /**
     * The listener that receives notifications when an action is opened or closed.
     */
    private ActionStateListener listener;

    /**
     * The scroller used to manipulate the ongoing motion.
     */
    private ActionScroller scroller;

    /**
     * The effect to draw when scrolled to one edge of the layout.
     */
    private EdgeEffectCompat leftEdgeEffect;

    /**
     * The effect to draw when scrolled to one edge of the layout.
     */
    private EdgeEffectCompat rightEdgeEffect;

    /**
     * Describes if the layout is currently animating itself into place.
     */
    private boolean settling;

    /**
     * The state container used to store the scrolling state.
     */
    private QuickActionStateHolder stateHolder;
    /**
     * The handler used to execute scrolling steps.
     */
    private ScrollHandler handler;

    /**
     * The position of the scroller in actual display pixels scrolled.
     */
    private float scrollPosition;
    /**
     * True if the visibility of the scrolling has reached the threshold.
     */
    private boolean thresholdReached;

    /**
     * The offset of the interactive, scrolled area of the view.
     */
    private int scrollOffset;

    /**
     * The width of the actions layout, computed from the adapter's item count and the content padding.
     */
    private int maxScroll;

    /**
     * The behavior of scrolling by movement or flings.
     */
    private GestureDetector gestureDetector;

    /**
     * The listener responding to touch and fling gestures.
     */
    private GestureListener gestureListener;

    /**
     * The layout ID for the content view shown in the action layout.
     */
    private int elementLayoutId;

    /**
     * The drawable used to draw the shadow.
     */
    private Drawable shadowDrawable;

    /**
     * The restored state to be applied on the next layout.
     */
    private QuickActionState pendingState;

    /**
     * The scroll state taken from the last restored state holder.
     */
    private int pendingMode = STATE_IDLE;

    /**
     * The width of the area at the right edge where a touch can start opening the actions.
     */
    private int edgeWidth;
    /**
     * The width of the elements in the scrolling layout area.
     */
    private int itemWidth;
    /**
     * The height of the elements in the scrolling layout area.
     */
    private int itemHeight;
    /**
     * The left padding of the scrolling content.
     */
    private int contentPaddingLeft;
    /**
     * The right padding of the scrolling content.
     */
    private int contentPaddingRight;

    public QuickActionView(final Context context) {
        this(context, null);
    }

    public QuickActionView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.quickActionsStyle);
    }

    /**
     * The order matters: style attributes are read first so the item sizes exist before measuring,
     * and the gesture listener and handler get their owner before any touch or message can reach
     * them.
     */
    public QuickActionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readStyleAttributes(context, attrs, defStyleAttr);

        gestureListener = new GestureListener();
        gestureListener.setOwner(this);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        final Interpolator interpolator = createInterpolator(context);
        scroller = new ActionScroller(getContext(), interpolator);

        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));

        handler = new ScrollHandler();
        handler.setOwner(this);

        stateHolder = new QuickActionStateHolder(this);
        setWillNotDraw(false);

        initLayoutDirection();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void initLayoutDirection() {
        // Forcing left-to-right keeps the reveal on the right edge in every locale; versions
        // before JELLY_BEAN_MR1 have no layout direction to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * The superclass call is skipped, so when the framework asks for it, child drawables are not
     * snapped to the end of their state animations.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void jumpDrawablesToCurrentState() {
        // Intentionally empty.
    }

    /**
     * Both branches give a linear-out-slow-in curve: the platform resource from Lollipop on, and
     * the support class on older versions.
     */
    @Nullable
    public Interpolator createInterpolator(final Context context) {
        final Interpolator interpolator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.linear_out_slow_in);
        } else {
            interpolator = new LinearOutSlowInInterpolator();
        }
        return interpolator;
    }

    /**
     * The positive direction, which reveals the actions, is always allowed; the negative one only
     * while the actions are partly or fully shown, so parents can tell when to leave the gesture
     * to this view.
     */
    @Override
    public boolean canScrollHorizontally(final int direction) {
        return direction > 0 || isOpenOrScrolling();
    }

    /**
     * The indices follow the QuickActionResources styleable array, and each second argument is the
     * pixel or resource fallback used when the attribute is absent. The TypedArray is recycled in
     * finally even if reading throws.
     */
    private void readStyleAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs, QuickActionResources.Styleable.QuickActionView, defStyleAttr, 0);

            edgeWidth = a.getDimensionPixelSize(1, 50);
            itemWidth = a.getDimensionPixelSize(2, 88);
            itemHeight = a.getDimensionPixelSize(5, 64);
            elementLayoutId = a.getResourceId(6, R.layout.quick_action_element);
            shadowDrawable = a.getDrawable(7);
            contentPaddingLeft = a.getDimensionPixelSize(3, 0);
            contentPaddingRight = a.getDimensionPixelSize(4, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

    }

    public int getElementLayoutId() {
        return elementLayoutId;
    }

    /**
     * The edge glows are drawn after the children. Each is rotated so a horizontal EdgeEffect lies
     * along a vertical side: 270 degrees and a shift by the height for the left, 90 degrees and a
     * shift by the width for the right. When a draw call asks for more frames, another frame is
     * posted.
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        if (leftEdgeEffect != null && !leftEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(270f);
            canvas.translate(-getHeight(), 0);
            needsInvalidate = leftEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        if (rightEdgeEffect != null && !rightEdgeEffect.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();
            canvas.rotate(90f);
            canvas.translate(0, -width);
            needsInvalidate = rightEdgeEffect.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    /**
     * Both effects are created on the first scroll and sized from the measured dimensions at that
     * moment, with width and height swapped to match the rotation in draw. Later size changes do
     * not resize them.
     */
    void ensureEdgeEffects() {
        if (rightEdgeEffect == null) {
            rightEdgeEffect = new EdgeEffectCompat(getContext());
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            rightEdgeEffect.setSize(height, width);

            leftEdgeEffect = new EdgeEffectCompat(getContext());
            leftEdgeEffect.setSize(height, width);
        }
    }

    /**
     * For the action layout, the shadow covers the revealed strip from getWidth minus scrollOffset
     * to the right edge and is drawn only when something is revealed. The child is clipped to that
     * strip, so the hidden part never shows. Example: width 400 and scrollOffset 120 give a strip
     * starting at 280.
     */
    @Override
    protected boolean drawChild(@NotNull Canvas canvas, @NotNull View child, long drawingTime) {
        final boolean result;
        if (child == getActionLayout()) {
            final int left = getWidth() - scrollOffset;
            shadowDrawable.setBounds(left, 0, getRight(), child.getHeight());
            if (scrollOffset > 0) {
                shadowDrawable.draw(canvas);
            }

            try {
                canvas.save();
                canvas.clipRect(shadowDrawable.getBounds());
                result = super.drawChild(canvas, child, drawingTime);
            } finally {
                canvas.restore();
            }
        } else {
            result = super.drawChild(canvas, child, drawingTime);
        }
        return result;
    }

    /**
     * Scrolls the view by the given value immediately.
     *
     * @param scrollDist The number of pixels to scroll the view.
     */
    void scrollBy(final int scrollDist) {
        // A y of 0.5 places any edge pull at the vertical middle.
        applyScroll(scrollDist, 0.5f);
    }

    /**
     * Scrolls the view by the given value and handles the edge effect based on the
     * touch location.
     *
     * @param scrollDist The number of pixels to scroll the view.
     * @param y          The touch location on the y-axis as a fraction of the view height.
     */
    void applyScroll(final int scrollDist, final float y) {
        // A zero step returns early, so no layout pass or listener call happens.
        if (scrollDist == 0) {
            return;
        }

        scrollOffset += scrollDist;

        ensureEdgeEffects();
        // The offset is clamped to the range 0 to the action layout width, and the overshoot goes
        // to the matching edge effect as a fraction of the view width. Example: width 400 and
        // offset -40 give 0.1 for the left glow.
        if (scrollOffset < 0) {
            final int absScrollOffset = -scrollOffset;
            scrollOffset = 0;

            final float widthFraction = Math.abs(absScrollOffset) / (float) getWidth();
            if (leftEdgeEffect.onPull(widthFraction, y)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }

        } else if (scrollOffset > getActionLayout().getMeasuredWidth()) {
            final int absScrollOffset = scrollOffset - getActionLayout().getMeasuredWidth();
            scrollOffset = getActionLayout().getMeasuredWidth();

            final float widthFraction = Math.abs(absScrollOffset) / (float) getWidth();
            if (rightEdgeEffect.onPull(widthFraction, y)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        // The holder and the action layout see the clamped value. The layout fills its children as
        // soon as this turns positive and empties them at 0.
        stateHolder.setScrollOffset(scrollOffset);
        getActionLayout().updateShownCount(scrollOffset);

        // Crossing half the action width fires onOpened once per swipe, latched by
        // thresholdReached. Reaching 0 fires onClosed, clears the latch and ends any settling.
        // Example: 264-pixel actions count as open from offset 133.
        if (scrollOffset > getChildAt(1).getMeasuredWidth() / 2 && !thresholdReached) {
            stateHolder.setOpen(true);
            dispatchExpansion(true);
            thresholdReached = true;
        } else if (scrollOffset == 0) {
            stateHolder.setOpen(false);
            dispatchExpansion(false);
            settling = false;
            thresholdReached = false;
        }
        // The children are positioned in onLayout, so every offset change needs a new layout pass.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The offset moves to the value derived from the old ratio and the new width, through
        // scrollBy, so clamping, the holder and the listeners are updated too.
        if (oldw != w && w != 0) {
            final float ratio = (0f + scrollOffset) / oldw;
            final int newScrollX = (int) ratio * w;
            scrollBy(newScrollX - scrollOffset);
        }
    }

    /**
     * Notifies the listener of the new expansion state -> either opened or closed.
     *
     * @param isOpen True if the actions have been opened, false if they have been closed.
     */
    private void dispatchExpansion(final boolean isOpen) {
        if (listener != null) {
            if (isOpen) {
                listener.onOpened();
            } else {
                listener.onClosed();
            }
        }
    }

    /**
     * The action layout's item width and padding are set before measuring. Children are then
     * measured by their width parameter: a fixed width exactly, MATCH_PARENT at the given width,
     * and WRAP_CONTENT at the given width for the content and at maxScroll for the action layout.
     * The height is measured unspecified with itemHeight as its size.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final QuickActionLayout actionLayout = getActionLayout();
        actionLayout.setItemWidth(itemWidth);
        // Padding is reset only when it differs, because setPadding requests another layout.
        if (hasPaddingChanged(contentPaddingLeft, 0, contentPaddingRight, 0)) {
            actionLayout.setPadding(contentPaddingLeft, 0, contentPaddingRight, 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getLayoutParams().width > 0) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            } else if (child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            } else if (child.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(i == 0 ? desiredWidth : maxScroll, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.UNSPECIFIED));
            }
        }

        // Assumes children at indices 0 and 1. Both get the taller height so the content and the
        // actions share a row; the shorter one is remeasured at its own width with an exact
        // height. Example: content 72 and actions 64 make the actions 72 tall.
        int heightToChange = Math.max(getChildAt(1).getMeasuredHeight(), getChildAt(0).getMeasuredHeight());
        if (getChildAt(1).getMeasuredHeight() > getChildAt(0).getMeasuredHeight()) {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightToChange, MeasureSpec.EXACTLY));
        } else if (getChildAt(1).getMeasuredHeight() < getChildAt(0).getMeasuredHeight()) {
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(getChildAt(1).getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightToChange, MeasureSpec.EXACTLY));
        }

        // The view takes the full given width in every measure mode.
        setMeasuredDimension(desiredWidth, heightToChange);
    }

    private boolean hasPaddingChanged(final int left, final int top, final int right, final int bottom) {
        final QuickActionLayout actionLayout = getActionLayout();
        return actionLayout.getPaddingLeft() != left || actionLayout.getPaddingTop() != top
                || actionLayout.getPaddingRight() != right || actionLayout.getPaddingBottom() != bottom;
    }

    /**
     * Only whether anything was revealed is saved; the exact offset is not.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final QuickActionState state = new QuickActionState(superState);
        state.wasOpen = isOpenOrScrolling();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof QuickActionState) {
            final QuickActionState savedState = (QuickActionState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            // A saved open state is applied once the action layout has been measured; until then
            // it waits in pendingState for onLayout. Either way it scrolls by the action layout's
            // full width.
            if (savedState.wasOpen) {
                if (getActionLayout().isMeasured()) {
                    scrollBy(getActionLayout().getMeasuredWidth());
                } else {
                    pendingState = savedState;
                }
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }


    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // A restore that arrived before measuring is applied here, where the action layout width
        // is known.
        if (pendingState != null) {
            scrollBy(getActionLayout().getMeasuredWidth());
            pendingState = null;
        }
        final View element = getChildAt(0);
        final int width = element.getMeasuredWidth();
        final int height = element.getMeasuredHeight();
        // The content slides left by scrollOffset and the action layout starts at the right edge
        // minus scrollOffset, so both move together at the content's height. Example: width 400
        // and offset 120 put the content at -120 and the actions from 280.
        element.layout(-scrollOffset, 0, width - scrollOffset, height);
        final View revealedView = getChildAt(1);
        final int revealLeft = r - l - scrollOffset;
        final int revealRight = revealLeft + revealedView.getMeasuredWidth();
        revealedView.layout(revealLeft, 0, revealRight, height);
    }

    /**
     * True only once the whole action layout is revealed.
     */
    private boolean isScrolledPastActions() {
        return scrollOffset > getChildAt(1).getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            // The down point is kept to measure later moves and is mirrored in the holder so it
            // survives a holder swap.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                stateHolder.setDownX(downX);
                downY = event.getY();
                stateHolder.setDownY(downY);
                break;
            }
            case MotionEvent.ACTION_UP: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float x = downX - event.getX();
                final float y = downY - event.getY();
                // A move is taken over only when it is mostly horizontal and longer than the touch
                // slop. The parent is told to stop intercepting, and the event is rewritten as a
                // down before it reaches the detector, so the gesture starts from the current
                // point.
                if (Math.abs(x) > touchSlop && Math.abs(x) > Math.abs(y)
                        ) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    event.setAction(MotionEvent.ACTION_DOWN);
                    // A drag during the openActions animation ends the settling state, so
                    // onTouchEvent accepts touches again.
                    if (settling) {
                        settling = false;
                        // The listener, if set, is told that the actions are open.
                        dispatchExpansion(true);
                    }
                    gestureDetector.onTouchEvent(event);
                    result = true;
                }
                break;
            }
            default: {
                result = super.onInterceptTouchEvent(event);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A touch is handled only when not settling and one of these holds: the event is not a
        // down, the actions are already revealed, or the down lands within edgeWidth of the right
        // edge. A down elsewhere on a closed row is left to others. Example: right 400 and edge 50
        // accept downs at x of 350 or more.
        boolean result = false;
        if ((event.getAction() != MotionEvent.ACTION_DOWN || isOpenOrScrolling()
                || event.getX() >= getRight() - edgeWidth) && !settling) {
            result = gestureDetector.onTouchEvent(event);
            // When the detector did not consume an up or cancel, the row snaps. Past the full
            // action width it settles back to exactly that width; otherwise it opens when more
            // than half is revealed and closes when not.
            if (!result) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (isScrolledPastActions()) {
                            settleOpen();
                        } else {
                            settleAfterDrag(!(scrollOffset <= getChildAt(1).getWidth() / 2));
                        }
                        break;
                    default:
                }
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    /**
     * A zero-width action layout never counts as open.
     */
    private boolean isFullyOpen() {
        return scrollOffset >= getChildAt(1).getMeasuredWidth()
                && getChildAt(1).getMeasuredWidth() != 0;
    }

    private boolean isOpenOrScrolling() {
        return isFullyOpen() || scrollOffset > 0;
    }

    /**
     * Width of the content still showing; negative once the offset exceeds the content's own
     * width.
     */
    private int getRevealWidth() {
        return getChildAt(0).getWidth() - scrollOffset;
    }

    /**
     * Predicts the fling distance as v² / (2 · deceleration). While less than the full action
     * width is revealed, a leftward fling (negative velocity) that would travel past that width
     * flings open, and any other fling settles by its sign. Once fully revealed, any fling runs as
     * STATE_FLING_OPEN. The fling is always reported as consumed. Example: velocity -2000 and
     * deceleration 5000 predict 400 pixels.
     */
    private boolean onFlingVelocity(final float velocity) {
        boolean result;
        final float deceleration = scroller.getDefaultDeceleration();
        scrollPosition = Math.abs(getRevealWidth());
        stateHolder.setScrollPosition(scrollPosition);
        final float velocitySquared = velocity * velocity;
        float twiceDeceleration = 2.0f * deceleration;
        float distanceEstimated = velocitySquared / twiceDeceleration;
        if (scrollOffset < getChildAt(1).getMeasuredWidth()) {

            if (distanceEstimated > getChildAt(1).getMeasuredWidth() && velocity < 0) {
                flingTo(velocity, STATE_SCROLL_OPEN);
            } else {
                settleAfterDrag(velocity < 0);
            }

        } else {
            flingTo(velocity, STATE_FLING_OPEN);
        }
        result = true;
        return result;
    }

    private void settleAtFraction(final MotionEvent event, final int scrollDist) {
        applyScroll(scrollDist, event.getY() / getHeight());
    }

    /**
     * Opening runs from the visible content width over the distance still hidden; closing starts
     * from the negated visible width and covers the current offset. Only the distance matters,
     * because onScrollStep applies the absolute change with a sign chosen by the state.
     */
    private void settleAfterDrag(final boolean trueForOpenOrFalseForClose) {
        if (trueForOpenOrFalseForClose) {
            animateScrollTo(Math.abs(getRevealWidth()),
                    Math.abs(getChildAt(1).getMeasuredWidth() - scrollOffset), DURATION_SETTLE);
        } else {
            animateScrollTo(-getRevealWidth(), scrollOffset, DURATION_SETTLE);
        }
    }

    /**
     * Flings from the visible content width, bounded between the content width minus the action
     * width and the content width, then starts the step loop in the given state.
     */
    private void flingTo(final float velocity, final int openOrClose) {
        final int maxScroll = getChildAt(0).getWidth();
        final int minScroll = getChildAt(0).getWidth() - getActionLayout().getMeasuredWidth();
        scroller.forceFinished(true);
        scroller.fling(Math.abs(getRevealWidth()), 0, (int) velocity, 0, minScroll, maxScroll, 0, 0);
        postState(openOrClose);
    }

    /**
     * The start also seeds scrollPosition, which onScrollStep diffs against. A positive start
     * selects the opening state and anything else the closing one.
     */
    private void animateScrollTo(final float scrollFrom, final float animateTo, final int durationSettle) {
        scroller.forceFinished(true);
        scrollPosition = scrollFrom;
        stateHolder.setScrollPosition(scrollPosition);
        scroller.startScroll((int) scrollFrom, 0, (int) animateTo, 0, durationSettle);
        if (scrollFrom > 0) {
            postState(STATE_SCROLL_OPEN);
        } else {
            postState(STATE_SCROLL_CLOSE);
        }
    }

    /**
     * Pulls an over-scrolled row back to exactly the action layout width: the scroller runs over
     * scrollOffset minus that width, and STATE_SCROLL_SETTLE subtracts each step. Example: offset
     * 300 with 264-pixel actions moves 36 pixels back.
     */
    private void settleOpen() {
        scroller.forceFinished(true);
        final int scrollTo = getChildAt(1).getMeasuredWidth();
        scrollPosition = scrollOffset - getChildAt(0).getWidth();
        stateHolder.setScrollPosition(scrollPosition);
        scroller.startScroll((int) scrollPosition, 0, scrollOffset - scrollTo, 0, DURATION_SETTLE);
        postState(STATE_SCROLL_SETTLE);
    }

    /**
     * Every queued step is dropped first so only one animation drives the view; then the state is
     * recorded and its first step is queued.
     */
    void postState(final int state) {
        cancelPendingMessages();
        stateHolder.setScrollState(state);
        handler.sendEmptyMessage(state);
    }

    private void cancelPendingMessages() {
        handler.removeMessages(STATE_SCROLL_OPEN);
        handler.removeMessages(STATE_SCROLL_CLOSE);
        handler.removeMessages(STATE_SCROLL_SETTLE);
        handler.removeMessages(STATE_FLING_OPEN);
    }

    /**
     * Each step applies the absolute change in the scroller's x since the previous step. It adds
     * the change for the opening states and subtracts it for closing and settle, so the scroller's
     * own direction is ignored. Example: x going from 100 to 130 adds 30 while opening.
     */
    void onScrollStep(final int state) {
        scroller.computeScrollOffset();

        final int x = scroller.getCurrX();
        final int diff = (int) Math.abs(scrollPosition - x);
        scrollPosition = x;
        stateHolder.setScrollPosition(scrollPosition);
        if (state == STATE_SCROLL_OPEN || state == STATE_FLING_OPEN) {
            scrollBy(diff);
        } else if (state == STATE_SCROLL_CLOSE || state == STATE_SCROLL_SETTLE) {
            scrollBy(-diff);
        }
        if (state == STATE_SCROLL_SETTLE || state == STATE_FLING_OPEN) {
            requestLayout();
        }
        // An opening scroll that passes the full action width continues as STATE_FLING_OPEN with a
        // deceleration factor of 4.
        if (state == STATE_SCROLL_OPEN && isScrolledPastActions()) {
            scroller.setDecelerationFactor(4f);
            stateHolder.setScrollState(STATE_FLING_OPEN);
            handler.sendEmptyMessage(STATE_FLING_OPEN);
        } else {
            // Steps repeat while the scroller runs. A finished fling-open hands over to settleOpen
            // unless openActions is settling.
            if (state == STATE_FLING_OPEN) {
                scroller.setDecelerationFactor(2f);
            }

            if (!scroller.isFinished()) {
                handler.sendEmptyMessage(state);
                stateHolder.setScrollState(state);
            } else if (state == STATE_FLING_OPEN && !settling) {
                settleOpen();
            } else if (scroller.isFinished()) {
            }
        }


    }

    /**
     * Assumes the second child is a QuickActionLayout; the cast throws otherwise.
     */
    private QuickActionLayout getActionLayout() {
        return (QuickActionLayout) getChildAt(1);
    }

    /**
     * Animates the actions layout back to its closed position; touches are ignored until it settles.
     */
    public void openActions() {
        // Setting settling blocks onTouchEvent until applyScroll reaches offset 0 or a drag in
        // onInterceptTouchEvent clears it. The start is always the non-positive visible width, so
        // animateScrollTo picks the closing state, and the distance is the current offset.
        settling = true;
        final float openToRevealWidth = getRevealWidth() < 0 ? getRevealWidth() : -getRevealWidth();
        animateScrollTo(openToRevealWidth, scrollOffset, DURATION_SETTLE);
    }

    /**
     * maxScroll is the width a WRAP_CONTENT action layout gets in onMeasure: the item count times
     * the item width plus both paddings, or 0 with no items. Example: 3 items of 88 with no
     * padding give 264.
     */
    public void setAdapter(final QuickActionAdapter adapter) {
        if (adapter.getCount() > 0) {
            maxScroll = adapter.getCount() * itemWidth + contentPaddingLeft + contentPaddingRight;
        } else {
            maxScroll = 0;
        }
        getActionLayout().setAdapter(adapter);
    }

    public void setActionListener(final ActionStateListener listener) {
        this.listener = listener;
    }

    /**
     * The outgoing holder is reset to closed before it is replaced; then the new holder's state is
     * applied through restoreState.
     */
    public void setStateHolder(final QuickActionStateHolder holder) {
        stateHolder.setScrollOffset(0);
        stateHolder.setOpen(false);
        stateHolder = holder;
        restoreState(stateHolder);
    }

    /**
     * Takes over the holder's detector, gesture listener, handler and scroller and points them at
     * this view. It then moves to the holder's offset through scrollBy so layout and listeners
     * follow, and posts the holder's state again to resume any running animation.
     */
    public void restoreState(final QuickActionStateHolder holder) {
        scrollPosition = holder.getScrollPosition();
        downX = holder.getDownX();
        downY = holder.getDownY();
        pendingMode = holder.getScrollState();
        gestureDetector = holder.getGestureDetector();
        gestureListener = holder.getGestureListener();
        gestureListener.setOwner(this);
        handler = holder.getScrollHandler();
        handler.setOwner(this);
        scroller = holder.getScroller();

        final int scrollTo = holder.getScrollOffset();
        scrollBy(scrollTo - scrollOffset);
        if (holder.getScrollState() != STATE_IDLE) {
            postState(holder.getScrollState());
        }
    }

    public ActionScroller getScroller() {
        return scroller;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public GestureListener getGestureListener() {
        return gestureListener;
    }

    public ScrollHandler getScrollHandler() {
        return handler;
    }

    /**
     * The listener interface for receiving action open and close events.
     */
    public static interface ActionStateListener {

        /**
         * Called when an action has been opened.
         */
        void onOpened();

        /**
         * Called when an action has been closed.
         */
        void onClosed();

    }

    /**
     * Each message runs one animation step on the owner, which setOwner must set before any
     * message arrives.
     */
    public static final class ScrollHandler extends Handler {

        private QuickActionView owner;

        void setOwner(final QuickActionView owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            owner.onScrollStep(msg.what);
        }
    }

    /**
     * Implementation of GestureDetector to handle user touch gestures with the actions.
     */
    public static final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private QuickActionView owner;

        void setOwner(final QuickActionView owner) {
            this.owner = owner;
        }

        /**
         * Any new touch stops a running animation by dropping the queued steps; returning true
         * lets the detector report the scroll or fling that follows.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            owner.cancelPendingMessages();
            return true;
        }

        /**
         * distanceX is the change since the last event, positive when the finger moves left, so a
         * leftward drag raises the offset. The touch y goes on as a fraction of the height for the
         * edge glow.
         */
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            owner.requestDisallowInterceptTouchEvent(true);
            owner.settleAtFraction(e2, (int) distanceX);
            return true;
        }

        /**
         * Only the horizontal velocity is used.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            owner.requestDisallowInterceptTouchEvent(true);
            return owner.onFlingVelocity(velocityX);
        }
    }

    /**
     * The saved instance state of the view.
     */
    public static class QuickActionState extends BaseSavedState {

        /**
         * The creator Parcelable requires; it rebuilds the state by reading the superclass state
         * first and then the open flag.
         */
        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<QuickActionState> CREATOR = new Creator<QuickActionState>() {
            @Override
            public QuickActionState createFromParcel(Parcel source) {
                return readState(source);
            }

            @Override
            public QuickActionState[] newArray(int size) {
                return newStateArray(size);
            }

            public QuickActionState readState(final Parcel source) {
                return new QuickActionState(source);
            }

            public QuickActionState[] newStateArray(final int size) {
                return new QuickActionState[size];
            }
        };

        /**
         * Written as an int after the superclass state, 1 for open and 0 for closed; the Parcel
         * constructor reads it back in the same order.
         */
        private boolean wasOpen;

        public QuickActionState(Parcel source) {
            super(source);
            wasOpen = source.readInt() > 0;
        }

        public QuickActionState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(wasOpen ? 1 : 0);
        }
    }


}
