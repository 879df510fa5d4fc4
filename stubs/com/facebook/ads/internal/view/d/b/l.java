/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.view.d.b.l: the play/pause button), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.view.d.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * A button that draws a play triangle (a(true)) or pause bars (a(false)).
 */
public class l extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mShowPlay = true;

    public l(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void a(boolean showPlay) {
        mShowPlay = showPlay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        if (mShowPlay) {
            mPath.rewind();
            mPath.moveTo(w * 0.3f, h * 0.2f);
            mPath.lineTo(w * 0.8f, h * 0.5f);
            mPath.lineTo(w * 0.3f, h * 0.8f);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        } else {
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, mPaint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, mPaint);
        }
    }
}
