/*
 * Lays out a header view, a scalable web view and a footer view stacked vertically, and scrolls
 * them as one surface. Every scroll delta, whether from a drag, a fling or a direct
 * scrollTo/scrollBy call, goes through ContainerScroller. ContainerScroller passes the delta along
 * a chain of consumers. Each consumer absorbs what its own state allows (header collapse, top
 * margin, web view inner scroll, over-scroll, footer scroll, left/right margins) and hands the
 * rest on. Touches are split between this container and the web view in onInterceptTouchEvent, and
 * two-finger pinches first grow the container's own scale up to 1 and only then reach the web
 * view's scale listener. setHeader must be called before the first measure or layout, because
 * mHeader is dereferenced there without a null check.
 */
package com.bridelio.android.view.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.ScaleDetectorContextWrapper;
import unnamed.ScrollSlideAnimator;
import unnamed.TouchEventPreInterceptor;
import unnamed.TranslationSlideAnimator;

@LogConfig(logLevel = Level.V, logTag = "MailMessageContainer")
public class MailMessageContainer extends RelativeLayout implements MailMessageScroller.ScrollingListener {
    /**
     * Target zoom level that the first double tap inside the web view asks for; later taps
     * alternate with a zoom-out value computed in getTargetZoomScale.
     */
    private final static float SCALE_FACTOR_ZOOM_IN = 1.4f;

    /**
     * The six consumers are single instances because ContainerScroller and
     * checkHorizontalBounds/checkVerticalBounds act on the same ones, and those methods read and
     * write the shared margin and scroll fields of the outer class.
     */
    private final LeftMarginScroller mWebViewLeftMarginScroller = new LeftMarginScroller();
    private final InnerScroller mWebViewInnerScroller = new InnerScroller();
    private final HeaderScroller mHeaderScroller = new HeaderScroller();
    private final FooterScroller mFooterScroller = new FooterScroller();
    private final TopMarginScroller mWebViewTopMarginScroller = new TopMarginScroller();
    private final RightMarginScroller mWebViewRightMarginScroller = new RightMarginScroller();
    private final GestureDetector mGestureDetector;
    private final MailMessageScroller mScroller;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleListener();
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureListener();
    private float mInitialMotionX;
    private float mInitialMotionY;
    private int mTouchSlop;
    private BaseWebView mWebView;
    private View mHeader;
    private View mFooter;
    /**
     * Vertical scroll absorbed after the web view's own scroll reaches its end, clamped by
     * OverScroller to 0..getMaxWebViewAdditionalExtent(); it shifts the web view and footer upward
     * through getWebViewTop.
     */
    private int mWebViewOverScroll;
    /**
     * Part of the vertical margin above the web view consumed by scrolling, kept within
     * 0..getMaxWebViewTopMargin(); onLayout resets it to 0 and then replays the saved scroll.
     */
    private int mWebViewTopMargin;
    /**
     * Left and right margins are kept within 0..getMaxHorizontalMargin(); they take part in
     * getScrollContainerX and place the web view through updateWebViewLeftAndRight.
     */
    private int mWebViewLeftMargin;
    private int mWebViewRightMargin;
    /**
     * Attachment flag read by attachedToWindow only on platform levels below KitKat, where
     * View.isAttachedToWindow is unavailable.
     */
    private boolean mAttachedToWindow = false;
    /**
     * Amount of header scrolled off the top, kept within 0..min(max container scroll, header
     * height) by HeaderScroller.
     */
    private int mHeaderScrollY = 0;
    private int mFooterScrollY = 0;
    /**
     * Per-gesture flags, reset on each ACTION_DOWN in onInterceptTouchEvent: horizontal child
     * scroll stops interception for the rest of the gesture, and vertical scroll makes this
     * container intercept.
     */
    private boolean mIsNeedScrollChildVertically;
    private boolean mIsNeedScrollChildHorizontally;
    private boolean mIsStartGestureOnWebView;
    private OnScrollListener mScrollListener;
    private ClickListener mClickListener;
    private TouchEventPreInterceptor mTouchEventPreInterceptor;
    /**
     * Content height supplied from outside through setContentHeight; getWebViewContentHeight takes
     * the larger of this and the web view's own value.
     */
    private int mContentHeight;
    /**
     * Optional; when set, its travel size is removed from the vertical scroll extent and added,
     * scaled, to the scroll offset reported for scrollbars.
     */
    private ScrollSlideAnimator mToolbarAnimator;
    private ContainerScroller mContainerScroller = new ContainerScroller();
    /**
     * Container-level scale applied to the web view's scaleX/scaleY; 0 means not yet initialised,
     * and initWebView then fills it with getInitialScaleFactor().
     */
    private float mCustomWebViewScaleFactor;

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailMessageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starts at the full vertical margin, but onLayout sets it to 0 before any scroll replay,
        // so this value only matters for code that runs before the first layout.
        mWebViewTopMargin = getWebViewVerticalMargin();
        LayoutInflater.from(getContext()).inflate(R.layout.web_view, this);
        mWebView = (BaseWebView) findViewById(R.id.web_view);
        // Placeholder footer so that footer height and position calls work before setFooter; it is
        // not added as a child here, and setFooter swaps it for the real footer.
        mFooter = new View(context);

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScroller = new MailMessageScroller(context, this);
        // The scale detector is given a wrapped context rather than the plain one; its pinch
        // callbacks go to ScaleListener.
        mScaleGestureDetector = new ScaleGestureDetector(new ScaleDetectorContextWrapper(context), mScaleGestureListener);
        // Lets the framework call onDraw and draw the scrollbars enabled above, which a ViewGroup
        // skips by default.
        setWillNotDraw(false);
    }

    /**
     * Created lazily because it needs both this container and the inflated web view; once created,
     * the same instance is returned on every call.
     */
    private TouchEventPreInterceptor obtainTouchEventPreInterceptor() {
        if (mTouchEventPreInterceptor == null) {
            mTouchEventPreInterceptor = TouchEventPreInterceptor.create(this, mWebView);
        }
        return mTouchEventPreInterceptor;
    }

    private int getHeaderHeight() {
        return mHeader.getHeight();
    }

    private int getFooterHeight() {
        return mFooter.getHeight();
    }

    public BaseWebView getWebView() {
        return mWebView;
    }

    /**
     * GONE removes the web view from every vertical calculation that checks isWebViewVisible, so
     * the scroll range then covers only header and footer.
     */
    public void setNeedDrawBody(boolean value) {
        mWebView.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Children get the container's width exactly. The web view gets a height of containerHeight /
     * initial scale, so after scaling down it fills the visible height. Example: height 1920,
     * scale 0.926 gives 2074 px, which is drawn as about 1920 px. Header and footer heights are
     * left UNSPECIFIED so they report their natural size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int myWidth = getMeasuredWidth();
        int myHeight = getMeasuredHeight();
        setMeasuredDimension(myWidth, myHeight);
        int childWidth = MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY);
        mHeader.measure(childWidth, MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.UNSPECIFIED));
        mWebView.measure(childWidth, MeasureSpec.makeMeasureSpec(Math.round(myHeight / getInitialScaleFactor()), MeasureSpec.EXACTLY));
        mFooter.measure(childWidth, MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.UNSPECIFIED));
        initWebView();
    }

    /**
     * Ratio of the width left after a horizontal margin on each side to the full width. For
     * example, width 1080 and margin 40 give 1000 / 1080 ≈ 0.926. It returns 0 before the first
     * measure, which callers must not divide by.
     */
    private float getInitialScaleFactor() {
        float visibleWidth = getMeasuredWidth() - 2 * getHorizontalWebViewMargin();
        float viewWidth = getMeasuredWidth();
        return viewWidth <= 0 ? 0 : visibleWidth / viewWidth;
    }

    private int getHorizontalWebViewMargin() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mail_view_header_horizontal_padding);
    }

    /**
     * Keeps a scale the user has already changed across later measures, and only fills in the
     * initial value while the field is still 0. The pivot at top centre makes scaling shrink the
     * web view evenly from both sides and keeps its top edge fixed.
     */
    private void initWebView() {
        if (mCustomWebViewScaleFactor == 0) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        }
        mWebView.setPivotY(0);
        mWebView.setPivotX(mWebView.getMeasuredWidth() / 2.f);
        setWebViewScale(mCustomWebViewScaleFactor);
    }

    /**
     * True when scaled content plus footer plus the vertical margin is taller than the container,
     * which means scrolling past the content is needed to reveal the whole footer.
     */
    private boolean contentIsBelowBound() {
        return getScaledContentHeight() + getFooterHeight() + getWebViewVerticalMargin() > getHeight();
    }

    /**
     * Extra distance the web view may be pushed up after its own scroll ends. When content is
     * shorter than the web view, it is 0, the overflow of the web view past the container (no free
     * space), or the hidden part of the footer, capped by the free space. Otherwise it is the
     * extra height added in onMeasure for scaling; for example, 2074 - 1920 = 154.
     */
    private int computeWebViewAdditionalExtent() {
        if (isContentLessThenView()) {
            int webViewAdditionalExtent = 0;
            int webViewFreeSpace = getWebViewFreeSpace();
            if (webViewFreeSpace <= 0) {
                webViewAdditionalExtent = Math.max(0, mWebView.getHeight() - getHeight());
            } else if (contentIsBelowBound()) {
                int footerHeight = getFooterHeight();
                if (webViewFreeSpace > footerHeight) {
                    webViewAdditionalExtent = getFooterHeight() - getFooterStartVisiblePart();
                } else {
                    webViewAdditionalExtent = webViewFreeSpace - getFooterStartVisiblePart();
                }
            }
            return webViewAdditionalExtent;
        } else {
            return Math.round(getMeasuredHeight() / getInitialScaleFactor()) - getMeasuredHeight();
        }
    }

    /**
     * When the content is short and there is free space, the header height is subtracted because
     * header collapse already covers that distance; the result is never negative.
     */
    private int getMaxWebViewAdditionalExtent() {
        int webViewAdditionalExtent = computeWebViewAdditionalExtent();
        int subtrahend = isContentLessThenView() && getWebViewFreeSpace() >= 0
                ? getHeaderHeight() : 0;
        return Math.max(0, webViewAdditionalExtent - subtrahend);
    }

    /**
     * Blank space under the content inside the web view; a negative or zero value means the
     * content fills the web view.
     */
    private int getWebViewFreeSpace() {
        return mWebView.getHeight() - getScaledContentHeight();
    }

    /**
     * Footer scroll range: the whole footer when content fills the web view. For short content, it
     * is the part of the footer that the free space below the content cannot reveal, and 0 if
     * everything already fits. Example: footer 300 and free space 120 give 180.
     */
    private int getMaxFooterScroll() {
        int result = 0;
        if (isContentLessThenView()) {
            if (contentIsBelowBound()) {
                int webViewFreeSpace = getWebViewFreeSpace();
                if (webViewFreeSpace <= 0) {
                    result = getFooterHeight();
                } else if (webViewFreeSpace <= getFooterHeight()) {
                    result = getFooterHeight() - webViewFreeSpace;
                }
            }
        } else {
            result = getFooterHeight();
        }
        return result;
    }

    /**
     * Height of footer already visible without scrolling: the container height left after header,
     * scaled content and maximum top margin, never more than the footer height.
     */
    private int getFooterStartVisiblePart() {
        return Math.min(getFooterHeight(), getHeight() - getHeaderHeight() - getScaledContentHeight() - getMaxWebViewTopMargin());
    }

    /**
     * Every vertical consumer state is set to zero and the children are placed in their unscrolled
     * positions. The scroll offset saved first is then replayed through scrollTo, so each consumer
     * rebuilds its share against the new sizes. Horizontal margins are not reset here.
     */
    @Override
    protected void onLayout(boolean hasChanged, int l, int t, int r, int b) {
        int containerScrollY = getScrollContainerY();

        mWebViewTopMargin = 0;
        mWebViewOverScroll = 0;
        mHeaderScrollY = 0;
        mFooterScrollY = 0;

        int y = 0;
        int headerBottom = y + mHeader.getMeasuredHeight();
        mHeader.layout(0, y, r - l, headerBottom);

        y = headerBottom + getWebViewVerticalMargin();
        int webViewBottom = y + mWebView.getMeasuredHeight();
        mWebView.layout(0, y, r - l, webViewBottom);
        // Resets the web view's inner vertical scroll so the replay below starts from a total
        // container scroll of 0.
        mWebView.scrollTo(mWebView.getScrollX(), 0);

        // Short content puts the footer right after the content instead of after the full web
        // view, so no blank web view area sits between them.
        y = isContentLessThenView() ?  y + getWebViewContentHeight() : webViewBottom;

        int footerBottom = y + mFooter.getMeasuredHeight();
        mFooter.layout(0, y, r - l, footerBottom);
        mFooter.setY(getFooterTop());
        // Passing the current X makes the horizontal delta 0, so only the vertical offset is
        // reapplied.
        scrollTo(getScrollContainerX(), containerScrollY);
    }

    public void setHeader(View header) {
        mHeader = header;
        // The resize listener moves the header back to its scrolled position whenever an editable
        // header changes size.
        if (mHeader instanceof EditableHeaderLayout) {
            ((EditableHeaderLayout) mHeader).setOnSizeChangedListener(new HeaderSizeListener());
        }
        addView(header);
        // Moves the web view to the end of the child order so it draws over the header.
        bringChildToFront(mWebView);
    }

    public void setFooter(View footer) {
        // Passing the current footer again skips the remove/add and only makes it visible.
        if (footer != mFooter) {
            removeView(mFooter);
            mFooter = footer;
            addView(mFooter);
            // Footer goes last in the drawing order, above header and web view.
            bringChildToFront(mFooter);
        }
        mFooter.setVisibility(VISIBLE);
    }

    public void hideFooter() {
        mFooter.setVisibility(GONE);
    }

    /**
     * The footer position is refreshed right away because getFooterTop depends on the scaled
     * content height, which uses this value.
     */
    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
        mFooter.setY(getFooterTop());
    }

    private int getWebViewContentHeight() {
        return Math.max(mWebView.getContentHeight(), mContentHeight);
    }

    /**
     * Uniform scaling around the pivots set in initWebView; layout bounds are unchanged, so
     * getWidth/getHeight still return the unscaled size.
     */
    private void setWebViewScale(float scaleFactor) {
        mWebView.setScaleX(scaleFactor);
        mWebView.setScaleY(scaleFactor);
    }

    /**
     * Uses the unscaled layout bounds, so a point in the side margins left by a scale below 1
     * still counts as inside.
     */
    private boolean isWebViewContainsPoint(float x, float y) {
        RectF bounds = new RectF();
        bounds.top = mWebView.getTop();
        bounds.bottom = mWebView.getBottom();
        bounds.right = mWebView.getRight();
        bounds.left = mWebView.getLeft();
        return bounds.contains(x, y);
    }

    /**
     * Container scaling only applies while the web view itself is not zoomed in (its own
     * range-to-width ratio is at most 1). Example: initial 0.926 and pinch factor 1.2 give 1.11,
     * which is clamped to 1.
     */
    private void updateWebViewScaleFactor(float scaleFactor) {
        if (getWebViewScaleFactor() <= 1.f) {
            mCustomWebViewScaleFactor *= scaleFactor;
            ensureInsideBounds();
            setWebViewScale(mCustomWebViewScaleFactor);
        }
    }

    /**
     * Keeps the container scale between the fitted initial value and 1; web view zoom beyond 1 is
     * handled by the web view itself.
     */
    private void ensureInsideBounds() {
        if (mCustomWebViewScaleFactor < getInitialScaleFactor()) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        } else if (mCustomWebViewScaleFactor > 1.f) {
            mCustomWebViewScaleFactor = 1.f;
        }
    }

    /**
     * Web view's own zoom, measured as content width over view width; 2.0 means the web view is
     * zoomed to twice its width.
     */
    private float getWebViewScaleFactor() {
        return (float) mWebView.computeHorizontalScrollRange() / (mWebView.getWidth());
    }

    /**
     * The result is true when the detectors handled an event of a gesture that started on the web
     * view, or once a vertical drag passes the touch slop; the web view then stops receiving the
     * gesture. After a mostly-horizontal drag outside the web view, interception stays off for
     * that gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        final int actionIndex = ev.getAction();
        // When the pre-interceptor blocks interception, the detectors are not fed at all and every
        // event goes to the children.
        if (!obtainTouchEventPreInterceptor().isInterceptionBlocked()) {
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                mIsNeedScrollChildHorizontally = false;
                mIsNeedScrollChildVertically = false;
                mIsStartGestureOnWebView = false;
            }
            if (!mIsNeedScrollChildHorizontally) {
                boolean handled = false;
                switch (actionIndex & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        float dX = Math.abs(ev.getX() - mInitialMotionX);
                        float dY = Math.abs(ev.getY() - mInitialMotionY);
                        // Horizontal child scrolling is only chosen before any vertical decision
                        // and only for gestures that did not start on the web view; gestures on
                        // the web view scroll horizontally through this container instead.
                        if (isDxMoreThanTwiceDy(dX, dY) && !mIsNeedScrollChildVertically && !mIsStartGestureOnWebView) {
                            mIsNeedScrollChildHorizontally = true;
                        } else if (dY > mTouchSlop) {
                            mIsNeedScrollChildVertically = true;
                        }
                        handled = dispatchToGestureDetectors(ev);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (isWebViewContainsPoint(ev.getX(), ev.getY())) {
                            mIsStartGestureOnWebView = true;
                        }
                        mInitialMotionY = ev.getY();
                        mInitialMotionX = ev.getX();
                        handled = dispatchToGestureDetectors(ev);
                        // A touch-down stops a running fling so the finger takes over at the
                        // current position.
                        if (!mScroller.isFinished()) {
                            mScroller.abortAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (ev.getPointerCount() == 1) {
                            requestDisallowInterceptTouchEvent(false);
                        }
                        handled = dispatchToGestureDetectors(ev);
                        break;
                    // A second finger asks the parent not to intercept and always takes the
                    // gesture here, so pinches reach the scale detector.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        requestDisallowInterceptTouchEvent(true);
                        mGestureDetector.onTouchEvent(ev);
                        mScaleGestureDetector.onTouchEvent(ev);
                        return true;
                    case MotionEvent.ACTION_UP:
                        handled = dispatchToGestureDetectors(ev);
                        // An UP that no detector handled counts as a click on the container.
                        if (!handled) {
                            notifyClickListener();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handled = dispatchToGestureDetectors(ev);
                        break;
                }
                result = (handled && mIsStartGestureOnWebView) || mIsNeedScrollChildVertically;
            }
        }
        return result;
    }

    private void notifyClickListener() {
        if (mClickListener != null) {
            mClickListener.onClicked();
        }
    }

    /**
     * Example with touch slop 16: dX 30 and dY 12 pass, because 30 > 16 and 15 > 12; dX 30 and dY
     * 16 fail.
     */
    private boolean isDxMoreThanTwiceDy(float dX, float dY) {
        return dX > mTouchSlop && dX * 0.5 > dY;
    }

    /**
     * The gesture detector runs first, then the scale detector; an active pinch marks the event
     * handled even when the gesture detector returned false.
     */
    private boolean dispatchToGestureDetectors(MotionEvent ev) {
        boolean handled = mGestureDetector.onTouchEvent(ev);
        mScaleGestureDetector.onTouchEvent(ev);
        handled |= mScaleGestureDetector.isInProgress();
        return handled;
    }

    /**
     * DOWN already reached the detectors in onInterceptTouchEvent when interception was not
     * blocked, so here it only stops a fling. All other events feed both detectors, and returning
     * true keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
        } else {
            mGestureDetector.onTouchEvent(ev);
            mScaleGestureDetector.onTouchEvent(ev);
        }
        return true;
    }

    /**
     * Called by MailMessageScroller with absolute positions while it animates; the invalidate only
     * happens if the consumers actually moved something.
     */
    @Override
    public void onScrollTo(int x, int y) {
        if (attachedToWindow()) {
            int x0 = getScrollContainerX();
            int y0 = getScrollContainerY();
            scrollTo(x, y);
            if (x0 != getScrollContainerX() || y0 != getScrollContainerY()) {
                invalidate();
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean attachedToWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? isAttachedToWindow() : mAttachedToWindow;
    }

    /**
     * Turns the absolute target into a delta against the position derived from consumer state,
     * because this view ignores the framework's own scroll fields.
     */
    @Override
    public void scrollTo(int x, int y) {
        scrollBy(x - getScrollContainerX(), y - getScrollContainerY());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void scrollBy(int x, int y) {
        if (attachedToWindow() && (x != 0 || y != 0)) {
            int x0 = getScrollContainerX();
            int y0 = getScrollContainerY();
            mContainerScroller.consumeHorizontal(x);
            mContainerScroller.consumeScroll(y);
            onScrollChanged(getScrollContainerX(), getScrollContainerY(), x0, y0);
            // awakenScrollBars invalidates on its own when it shows the bars; otherwise an
            // explicit invalidate is needed to redraw the moved children.
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
    }

    /**
     * Left empty so the framework cannot move the view's own scroll offset; scroll position exists
     * only as consumer state.
     */
    @Override
    public void setScrollX(int value) {
    }

    @Override
    public void setScrollY(int value) {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    /**
     * Header collapse moves both header and web view by layout offset, so the web view keeps
     * following the header.
     */
    private void addOffsetForHeaderAndWebView(int offset) {
        if (offset != 0) {
            mHeader.offsetTopAndBottom(offset);
            mWebView.offsetTopAndBottom(offset);
        }
    }

    private int getWebViewVerticalMargin() {
        return getResources().getDimensionPixelSize(R.dimen.mail_view_header_vertical_padding);
    }

    /**
     * Visual Y of the web view: just below the header's current Y plus the vertical margin. It is
     * then pulled up by over-scroll, consumed top margin and footer scroll.
     */
    private float getWebViewTop() {
        return mHeader.getY() + getHeaderHeight() - mWebViewOverScroll - mWebViewTopMargin + getWebViewVerticalMargin() - mFooterScrollY;
    }

    private float getFooterTop() {
        return mWebView.getY() + getWebViewHeight();
    }

    /**
     * Content height times the web view's vertical range per pixel of its height. When the web
     * view's height is 0 it returns 0, which avoids a division by zero. The integer multiplication
     * happens before the division.
     */
    private int getScaledContentHeight() {
        return mWebView.getHeight() == 0 ? mWebView.getHeight() : getWebViewContentHeight() * mWebView.computeVerticalScrollRange() / mWebView.getHeight();
    }

    /**
     * Short content makes the web view count only as tall as its content, so the footer follows
     * the content.
     */
    private int getWebViewHeight() {
        return isContentLessThenView() ? Math.min(mWebView.getHeight(), getScaledContentHeight()) : mWebView.getHeight();
    }

    private int getWebViewVerticalScrollRange() {
        return isContentLessThenView() ? getScaledContentHeight() : mWebView.computeVerticalScrollRange();
    }

    private int getMaxWebViewScrollY() {
        return Math.max(0, getWebViewVerticalScrollRange() - mWebView.getHeight());
    }

    /**
     * Capped by the vertical margin itself, and 0 when scaled content plus footer fit in the
     * container.
     */
    private int getMaxWebViewTopMargin() {
        return Math.min(getWebViewVerticalMargin(), Math.max(0, getScaledContentHeight() + getFooterHeight() - getHeight()));
    }

    private int getMaxWebViewScrollX() {
        return mWebView.computeHorizontalScrollRange() - mWebView.getWidth();
    }

    private int getHeaderScrollY() {
        return mHeaderScrollY;
    }

    private int getWebViewScrollY() {
        return mWebView.getScrollY();
    }

    /**
     * Horizontal scroll is the web view's own scroll plus collapsed left margin (max minus
     * remaining) plus consumed right margin. Example: max 40, left margin 40, right 0 and inner 0
     * give 0, the leftmost position.
     */
    private int getScrollContainerX() {
        return mWebView.getScrollX() + (getMaxHorizontalMargin() - mWebViewLeftMargin) + mWebViewRightMargin;
    }

    /**
     * This is the inverse of the vertical consumer chain. It is the header collapse plus, while
     * the web view is visible, its inner scroll plus over-scroll plus the top margin taken, plus
     * the footer scroll. Each term has to match the state that a
     * consumer changes.
     */
    public final int getScrollContainerY() {
        return getHeaderScrollY() + (isWebViewVisible() ? getWebViewScrollY() + mWebViewOverScroll + mWebViewTopMargin : 0) + mFooterScrollY;
    }

    private boolean isWebViewVisible() {
        return mWebView.getVisibility() == VISIBLE;
    }

    /**
     * Zero content height, as before a page reports its size, counts as not shorter, so the full
     * web view height is used.
     */
    private boolean isContentLessThenView() {
        return getWebViewContentHeight() != 0 && getWebViewContentHeight() < mWebView.getHeight();
    }

    /**
     * Each consumer takes a delta, keeps what its limits allow and returns the unused remainder,
     * with the same sign, to the next consumer.
     */
    interface ScrollConsumer {
        public int consumeScroll(int y);
    }

    interface HorizontalScrollConsumer {
        public int consumeHorizontal(int x);
    }

    public static interface OnScrollListener {
        public void onScrolled(MailMessageContainer view, int dx, int dy);
    }

    public static interface ClickListener {
        public void onClicked();
    }

    /**
     * Offset reported for the scrollbar: the toolbar travel scaled by range/height, plus the
     * container scroll scaled by extent/height. The thumb position then accounts for the toolbar
     * that slides away.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        float ratio = (float) computeVerticalScrollRange() / getHeight();
        float translationSize = mToolbarAnimator != null ? ratio * mToolbarAnimator.getTravelSize() : 0f;
        float scrollContainerPart = (float) computeVerticalScrollExtent() / getHeight() * getScrollContainerY();
        return Math.round(translationSize + scrollContainerPart);
    }

    @Override
    protected int computeVerticalScrollRange() {
        int webViewVerticalScrollRange = isWebViewVisible() ? getWebViewVerticalScrollRange() : 0;
        return getHeaderHeight() + getFooterHeight() + webViewVerticalScrollRange;
    }

    /**
     * Largest total vertical scroll: the range minus the visible height, never negative; the
     * header and footer limits are capped by it.
     */
    public int getMaxScrollContainerY() {
        return Math.max(0, computeVerticalScrollRange() - getHeight());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        int visibleHeight = getHeight();
        return mToolbarAnimator != null ? visibleHeight - mToolbarAnimator.getTravelSize() : visibleHeight;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollContainerX();
    }

    /**
     * Web view content width plus room for a full margin on each side.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return mWebView.computeHorizontalScrollRange() + getMaxHorizontalMargin() * 2;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    class HeaderScroller implements ScrollConsumer {

        @Override
        public int consumeScroll(int y) {
            int overScrollY = 0;
            int prevHeaderScrollY = mHeaderScrollY;
            mHeaderScrollY += y;
            if (mHeaderScrollY < 0) {
                overScrollY = mHeaderScrollY;
                mHeaderScrollY = 0;
            } else if (mHeaderScrollY > getHeaderScrollLimit()) {
                overScrollY = mHeaderScrollY - getHeaderScrollLimit();
                mHeaderScrollY = getHeaderScrollLimit();
            }
            int offset = prevHeaderScrollY - getHeaderScrollY();
            addOffsetForHeaderAndWebView(offset);
            return overScrollY;
        }

        private int getHeaderScrollLimit() {
            return Math.min(getMaxScrollContainerY(), getHeaderHeight());
        }
    }

    /**
     * Moves the web view and footer visually through setY after the web view's inner scroll has
     * hit its end. When the web view is not visible, the whole delta passes through.
     */
    class OverScroller implements ScrollConsumer {

        @Override
        public int consumeScroll(int y) {
            int overScroll = y;
            if (isWebViewVisible()) {
                mWebViewOverScroll += y;
                if (mWebViewOverScroll < 0) {
                    overScroll = mWebViewOverScroll;
                    mWebViewOverScroll = 0;
                } else if (mWebViewOverScroll > getMaxWebViewAdditionalExtent()) {
                    overScroll = mWebViewOverScroll - getMaxWebViewAdditionalExtent();
                    mWebViewOverScroll = getMaxWebViewAdditionalExtent();
                } else {
                    overScroll = 0;
                }
                mWebView.setY(getWebViewTop());
                mFooter.setY(getFooterTop());
            }
            return overScroll;
        }
    }

    class InnerScroller implements HorizontalScrollConsumer, ScrollConsumer {

        @Override
        public int consumeScroll(int y) {
            int overScroll = y;
            if (isWebViewVisible()) {
                int scrollY = mWebView.getScrollY() + y;
                if (scrollY > getMaxWebViewScrollY()) {
                    overScroll = scrollY - getMaxWebViewScrollY();
                    scrollY = getMaxWebViewScrollY();
                } else if (scrollY < 0) {
                    overScroll = scrollY;
                    scrollY = 0;
                } else {
                    overScroll = 0;
                }
                mWebView.scrollBy(0, scrollY - mWebView.getScrollY());
            }
            return overScroll;
        }

        @Override
        public int consumeHorizontal(int x) {
            int overScroll = x;
            if (isWebViewVisible()) {
                int scrollX = mWebView.getScrollX() + x;
                if (scrollX < 0) {
                    overScroll = scrollX;
                    scrollX = 0;
                } else if (scrollX > getMaxWebViewScrollX()) {
                    overScroll = scrollX - getMaxWebViewScrollX();
                    scrollX = getMaxWebViewScrollX();
                } else {
                    overScroll = 0;
                }
                mWebView.scrollBy(scrollX - mWebView.getScrollX(), 0);
            }
            return overScroll;
        }
    }

    /**
     * Takes only while the web view is visible and content plus footer overflow the container;
     * otherwise the delta passes unchanged.
     */
    class TopMarginScroller implements ScrollConsumer {
        @Override
        public int consumeScroll(int y) {
            int overScroll = y;
            if (isWebViewVisible() && contentIsBelowBound()) {
                mWebViewTopMargin += y;
                if (mWebViewTopMargin < 0) {
                    overScroll = mWebViewTopMargin;
                    mWebViewTopMargin = 0;
                } else if (mWebViewTopMargin > getMaxWebViewTopMargin()) {
                    overScroll = mWebViewTopMargin - getMaxWebViewTopMargin();
                    mWebViewTopMargin = getMaxWebViewTopMargin();
                } else {
                    overScroll = 0;
                }
                mWebView.setY(getWebViewTop());
            }
            return overScroll;
        }
    }

    class RightMarginScroller implements HorizontalScrollConsumer {

        /**
         * Unlike the vertical consumers, this one acts even when the web view is not visible.
         */
        @Override
        public int consumeHorizontal(int x) {
            int overScroll = 0;
            mWebViewRightMargin += x;

            if (mWebViewRightMargin < 0) {
                overScroll = mWebViewRightMargin;
                mWebViewRightMargin = 0;
            } else if (mWebViewRightMargin > getMaxHorizontalMargin()) {
                overScroll = mWebViewRightMargin - getMaxHorizontalMargin();
                mWebViewRightMargin = getMaxHorizontalMargin();
            }
            updateWebViewLeftAndRight();
            return overScroll;
        }
    }

    /**
     * Half the width freed by scaling, which scaling already leaves on each side. Example: width
     * 1080 at scale 0.926 gives 40.
     */
    private int getWebViewHorizontalScaleMargin() {
        return Math.round((1 - mCustomWebViewScaleFactor) * mWebView.getWidth() / 2);
    }

    /**
     * Margin still to be provided by moving the web view; it falls to 0 when the scale shrink
     * alone covers the margin, and goes negative if that shrink is larger.
     */
    private int getMaxHorizontalMargin() {
        return getHorizontalWebViewMargin() - getWebViewHorizontalScaleMargin();
    }

    class LeftMarginScroller implements HorizontalScrollConsumer {

        @Override
        public int consumeHorizontal(int x) {
            // Sign is reversed: scrolling right (positive x) shrinks the left margin. Example:
            // margin 30 and x 50 give margin 0 and 20 returned for the next consumer.
            int overScroll = 0;
            mWebViewLeftMargin -= x;

            if (mWebViewLeftMargin < 0) {
                overScroll = -mWebViewLeftMargin;
                mWebViewLeftMargin = 0;
            } else if (mWebViewLeftMargin > getMaxHorizontalMargin()) {
                overScroll = -(mWebViewLeftMargin - getMaxHorizontalMargin());
                mWebViewLeftMargin = getMaxHorizontalMargin();
            }
            updateWebViewLeftAndRight();
            return overScroll;
        }
    }

    /**
     * Moves the web view horizontally so its left edge sits at left margin minus right margin.
     */
    private void updateWebViewLeftAndRight() {
        mWebView.offsetLeftAndRight(mWebViewLeftMargin - mWebViewRightMargin - mWebView.getLeft());
    }

    class FooterScroller implements ScrollConsumer {
        @Override
        public int consumeScroll(int y) {
            int overScroll = 0;

            mFooterScrollY += y;
            if (mFooterScrollY < 0) {
                overScroll = mFooterScrollY;
                mFooterScrollY = 0;
            } else if (mFooterScrollY > getFooterScrollLimit()) {
                overScroll = mFooterScrollY - getFooterScrollLimit();
                mFooterScrollY = getFooterScrollLimit();
            }

            mWebView.setY(getWebViewTop());
            mFooter.setY(getFooterTop());
            return overScroll;
        }

        private int getFooterScrollLimit() {
            return Math.min(getMaxScrollContainerY(), getMaxFooterScroll());
        }
    }

    /**
     * When the toolbar animator is supported, scrolling counts as possible only beyond one
     * vertical margin from each end. Direction 0 always reports false.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (TranslationSlideAnimator.isAnimatorSupported()) {
            if (direction < 0) {
                return getScrollContainerY() > getWebViewVerticalMargin();
            } else if (direction == 0) {
                return false;
            } else {
                return getScrollContainerY() + getWebViewVerticalMargin() < getMaxScrollContainerY();
            }
        } else {
            return super.canScrollVertically(direction);
        }
    }

    /**
     * Exact comparison is enough because ensureInsideBounds sets the value to exactly 1 when it is
     * reached.
     */
    private boolean canDispatchScaleToWebView() {
        return mCustomWebViewScaleFactor == 1.f;
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private boolean scaleStartedOnWebView;

        /**
         * Pinches first change the container scale. If that reaches 1 during the gesture, a begin
         * event is sent to the web view's listener once, wrapping the detector with 1f in
         * ScaleGestureDetectorDecorator. After each step, margins and scroll are realigned to the
         * new scale.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (attachedToWindow()) {
                updateWebViewScaleFactor(detector.getScaleFactor());
                if (canDispatchScaleToWebView()) {
                    if (!scaleStartedOnWebView) {
                        mWebView.getScaleGestureListener().onScaleBegin(new ScaleGestureDetectorDecorator(getContext(), 1f, detector));
                        scaleStartedOnWebView = true;
                    }
                    mWebView.getScaleGestureListener().onScale(detector);
                }
                checkHorizontalBounds();
                checkVerticalBounds();
                updateWebViewLeftAndRight();
                awakenScrollBars();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean handled = false;
            if (attachedToWindow() && isWebViewContainsPoint(detector.getFocusX(), detector.getFocusY())) {
                if (canDispatchScaleToWebView()) {
                    mWebView.getScaleGestureListener().onScaleBegin(detector);
                    scaleStartedOnWebView = true;
                }
                handled = true;
            }
            return handled;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // End is only forwarded if a begin reached the web view, which keeps the web view's
            // listener calls paired.
            if (attachedToWindow() && canDispatchScaleToWebView() && scaleStartedOnWebView) {
                mWebView.getScaleGestureListener().onScaleEnd(detector);
                scaleStartedOnWebView = false;
            }
        }
    }

    /**
     * Turns the web view's inner horizontal scroll into left-margin collapse, and fills consumed
     * right margin back from inner scroll, keeping content in place. Example: left margin 30 and
     * scrollX 50 give left margin 0 and scrollX 20. Both margins are then capped at the maximum
     * for the current scale.
     */
    public void checkHorizontalBounds() {
        int webScrollX = mWebView.getScrollX();
        if (webScrollX > 0) {
            int consumed = mWebViewLeftMarginScroller.consumeHorizontal(webScrollX);
            mWebViewInnerScroller.consumeHorizontal(consumed - webScrollX);
        }

        webScrollX = mWebView.getScrollX();
        if (webScrollX < getMaxWebViewScrollX() && mWebViewRightMargin > 0) {
            int excess = webScrollX - getMaxWebViewScrollX();
            int consumed = new RightMarginScroller().consumeHorizontal(excess);
            mWebViewInnerScroller.consumeHorizontal(consumed - excess);
        }
        if (mWebViewLeftMargin > getMaxHorizontalMargin()) {
            mWebViewLeftMargin = getMaxHorizontalMargin();
        }
        if (mWebViewRightMargin > getMaxHorizontalMargin()) {
            mWebViewRightMargin = getMaxHorizontalMargin();
        }
    }

    /**
     * Moves the web view's inner vertical scroll into header collapse and top margin first; only
     * the remainder stays as inner scroll. Footer scroll is then dropped, and the web view and
     * footer are repositioned.
     */
    public void checkVerticalBounds() {
        int webViewInitialScrollY = mWebView.getScrollY();
        if (webViewInitialScrollY > 0) {
            int consumed = mHeaderScroller.consumeScroll(webViewInitialScrollY);
            consumed = mWebViewTopMarginScroller.consumeScroll(consumed);
            mWebViewInnerScroller.consumeScroll(consumed - webViewInitialScrollY);
            mFooterScrollY = 0;
        }
        mWebView.setY(getWebViewTop());
        mFooter.setY(getFooterTop());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    /**
     * Scroll and fling deltas go to the container chain; distances and velocities are negated for
     * fling because scroll position moves opposite to the finger.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean zoomedIn = true;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mIsStartGestureOnWebView) {
                velocityX = 0;
            }

            // Bounds are unlimited because the consumers clamp every position that the scroller
            // reports through onScrollTo.
            mScroller.fling(getScrollContainerX(), getScrollContainerY(), -Math.round(velocityX), -Math.round(velocityY),
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mIsStartGestureOnWebView) {
                distanceX = 0;
            }
            if (mIsNeedScrollChildHorizontally) {
                distanceY = 0;
            }
            scrollBy(Math.round(distanceX), Math.round(distanceY));
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            boolean handled = false;
            if (e.getAction() == MotionEvent.ACTION_UP && isWebViewContainsPoint(e.getX(), e.getY())) {
                float scaleFactor = getTargetZoomScale();
                toggleZoom();
                final Handler handler = getHandler();
                DoubleTapRunnable runnable = new DoubleTapRunnable(getContext(), handler, e,
                        mScaleGestureListener, scaleFactor, mScaleGestureDetector);
                handler.post(runnable);
                handled = true;
            }
            return handled;
        }

        protected void toggleZoom() {
            zoomedIn = !zoomedIn;
        }

        /**
         * Zoom-out target undoes the web view's own zoom with an extra factor of 1.2. Example: web
         * view zoom 2.0 gives 1 / 2 / 1.2 ≈ 0.417.
         */
        protected float getTargetZoomScale() {
            return zoomedIn ? SCALE_FACTOR_ZOOM_IN : 1.f / getWebViewScaleFactor() / 1.2f;
        }
    }

    private class HeaderSizeListener implements EditableHeaderLayout.OnSizeChangedListener {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (mHeader.getTop() != mHeaderScrollY) {
                EditableHeaderLayout header = (EditableHeaderLayout) mHeader;
                header.setOnSizeChangedListener(null);
                mHeader.setTop(-mHeaderScrollY);
                mHeader.setBottom(-mHeaderScrollY + mHeader.getMeasuredHeight());
                header.setOnSizeChangedListener(this);
            }
        }
    }

    public void setScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Positive deltas run the chain from first to last consumer, and negative ones from last to
     * first. Scrolling down thus collapses the header before scrolling the web view, and scrolling
     * up returns the footer first. Example: dy 100 with 60 of header left gives 60 to the header
     * and 40 to the top margin and later consumers.
     */
    class ContainerScroller implements HorizontalScrollConsumer, ScrollConsumer {
        List<ScrollConsumer> verticalScrollers = new ArrayList<ScrollConsumer>();
        List<HorizontalScrollConsumer> horizontalScrollers = new ArrayList<HorizontalScrollConsumer>();

        public ContainerScroller() {
            verticalScrollers.add(MailMessageContainer.this.mHeaderScroller);
            verticalScrollers.add(MailMessageContainer.this.mWebViewTopMarginScroller);
            verticalScrollers.add(MailMessageContainer.this.mWebViewInnerScroller);
            // The over-scroll consumer is only held here, not in a field, so checkVerticalBounds
            // never passes through it.
            verticalScrollers.add(new OverScroller());
            verticalScrollers.add(MailMessageContainer.this.mFooterScroller);
            horizontalScrollers.add(MailMessageContainer.this.mWebViewLeftMarginScroller);
            horizontalScrollers.add(MailMessageContainer.this.mWebViewInnerScroller);
            horizontalScrollers.add(MailMessageContainer.this.mWebViewRightMarginScroller);
        }

        @Override
        public int consumeScroll(int dy) {
            if (dy > 0) {
                for (ScrollConsumer scroller : verticalScrollers) {
                    dy = scroller.consumeScroll(dy);
                }
            } else if (dy < 0) {
                for (int i = verticalScrollers.size() - 1; i >= 0; i--) {
                    dy = verticalScrollers.get(i).consumeScroll(dy);
                }
            }
            // Remainder that no consumer could take; scrollBy drops it.
            return dy;
        }

        @Override
        public int consumeHorizontal(int x) {
            if (x > 0) {
                for (HorizontalScrollConsumer scroller : horizontalScrollers) {
                    x = scroller.consumeHorizontal(x);
                }
            } else if (x < 0) {
                for (int i = horizontalScrollers.size() - 1; i >= 0; i--) {
                    x = horizontalScrollers.get(i).consumeHorizontal(x);
                }
            }
            return x;
        }
    }

    public void setToolbarAnimator(ScrollSlideAnimator animator) {
        mToolbarAnimator = animator;
    }
}
