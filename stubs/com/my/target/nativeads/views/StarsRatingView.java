/*
 * Stand-in for the myTarget SDK (nativeads.views.StarsRatingView), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.nativeads.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Five stars, as many of them filled as the rating says (0 to 5).
 */
public class StarsRatingView extends ImageView {
    private static final int STARS = 5;

    private final Paint mFilled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    private float mRating;

    public StarsRatingView(Context context) {
        super(context);
        mFilled.setColor(Color.rgb(0xff, 0xb4, 0x00));
        mEmpty.setColor(Color.LTGRAY);
    }

    public void setRating(float rating) {
        mRating = Math.max(0f, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float size = Math.min(getHeight(), getWidth() / (float) STARS);
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < STARS; i++) {
            buildStar(i * size + size / 2f, size / 2f, size / 2f);
            canvas.drawPath(mStar, i + 0.5f <= mRating ? mFilled : mEmpty);
        }
    }

    private void buildStar(float cx, float cy, float radius) {
        mStar.rewind();
        for (int i = 0; i < 10; i++) {
            final double angle = Math.PI / 2 + i * Math.PI / 5;
            final float r = (i % 2 == 0) ? radius : radius * 0.4f;
            final float x = cx + (float) (r * Math.cos(angle));
            final float y = cy - (float) (r * Math.sin(angle));
            if (i == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }
}
