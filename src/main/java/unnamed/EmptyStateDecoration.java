/*
 * Draws a centered gray message over a list when the last load returned nothing. The host feeds
 * state through onRefreshStarted, setLoadedCount and setTopOffset. Each of these calls the
 * listener so the list redraws, and onDrawOver then checks isEmptyState. Every factory except
 * forMessage passes 0 as the text id, so those decorations never draw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;

/**
 * Draws a message over a list whose last load returned no items; nothing is drawn while a refresh
 * runs or before the first load completes. The text sits below the list's top offset.
 */
public class EmptyStateDecoration extends RecyclerView.ItemDecoration {

    private static final float TEXT_SIZE_SP = 16f;
    private static final float TOP_MARGIN_DP = 48f;

    @StringRes
    private final int mTextResId;
    /**
     * -1 means no load has finished yet. 0 means the last load came back empty.
     */
    private long mLoadedCount = -1;
    private boolean mRefreshing;
    /**
     * This offset, in pixels, is added above the margin so the text clears whatever the list shows
     * at its top.
     */
    private int mTopOffset;
    private HeaderAnimationListener mListener;
    private TextPaint mPaint;

    EmptyStateDecoration(@StringRes int textResId) {
        mTextResId = textResId;
    }

    /**
     * 0 means the list has no text of its own.
     */
    public static EmptyStateDecoration forMessage(@StringRes int textResId) {
        return new EmptyStateDecoration(textResId);
    }

    public static EmptyStateDecoration forDefaultMails() {
        return new EmptyStateDecoration(0);
    }

    public static EmptyStateDecoration forMailsList() {
        return new EmptyStateDecoration(0);
    }

    public static EmptyStateDecoration forFolderThreads() {
        return new EmptyStateDecoration(0);
    }

    public static EmptyStateDecoration forThreads() {
        return new EmptyStateDecoration(0);
    }

    public static EmptyStateDecoration forSearchResults() {
        return new EmptyStateDecoration(0);
    }

    public void setListener(HeaderAnimationListener listener) {
        mListener = listener;
    }

    public void release() {
        mListener = null;
    }

    /**
     * A refresh hides the message until setLoadedCount reports its result.
     */
    public void onRefreshStarted() {
        mRefreshing = true;
        notifyChanged();
    }

    public void setLoadedCount(long count) {
        mLoadedCount = count;
        // A new count also ends any refresh in progress.
        mRefreshing = false;
        notifyChanged();
    }

    public void setTopOffset(int topOffset) {
        // The listener is told only when the offset really changes, so repeated scroll updates
        // with the same value cause no redraw.
        if (mTopOffset != topOffset) {
            mTopOffset = topOffset;
            notifyChanged();
        }
    }

    public boolean isEmptyState() {
        // All three conditions must hold. With a text id set, a count of 0 and no refresh, the
        // message is drawn; a count of -1 or any refresh hides it.
        return mTextResId != 0 && !mRefreshing && mLoadedCount == 0;
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onAnimationUpdate();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!isEmptyState()) {
            return;
        }
        Context context = parent.getContext();
        // The paint is built on the first draw, because the display metrics come from the list's
        // context, which exists only then.
        if (mPaint == null) {
            mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Converts sp to pixels. For example, 16 sp at a scaled density of 2 gives a 32 px
            // text size.
            mPaint.setTextSize(TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        }
        // Example: an offset of 100 px and a density of 3 give 100 + 48 × 3 = 244 px.
        float top = mTopOffset + TOP_MARGIN_DP * context.getResources().getDisplayMetrics().density;
        // drawText places the baseline at y. Since ascent is negative, subtracting it moves the
        // baseline down so the top of the text sits at top. The center alignment plus half the
        // width centers the text horizontally.
        canvas.drawText(context.getString(mTextResId), parent.getWidth() / 2f, top - mPaint.ascent(), mPaint);
    }

    /**
     * Told when what the decoration draws has changed, so the list redraws its decorations.
     */
    public interface HeaderAnimationListener {
        void onAnimationUpdate();
    }
}
