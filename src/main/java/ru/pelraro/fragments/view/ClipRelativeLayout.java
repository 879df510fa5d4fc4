/*
 * RelativeLayout whose clip bounds also work below API 18. On those versions the rect is stored
 * here and applied in draw before anything is painted. On newer versions the platform's clip
 * bounds handle it.
 */
package ru.pelraro.fragments.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ClipRelativeLayout extends RelativeLayout {

    private Rect clipBounds;

    public ClipRelativeLayout(Context context) {
        super(context);
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        if (clipBounds != null) {
            // Clipping before super.draw limits the background and all children to the rect.
            canvas.clipRect(clipBounds);
        }
        super.draw(canvas);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setClipBounds(Rect clipBounds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.setClipBounds(clipBounds);
        } else {
            // Keeps the caller's rect itself, so later changes to it alter the clip at the next
            // draw.
            this.clipBounds = clipBounds;
            invalidate();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Rect getClipBounds() {
        // On old versions a copy is returned, so callers cannot change the stored rect; the result
        // is null when nothing is set.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? super.getClipBounds() : clipBounds != null ? new Rect(clipBounds) : null;
    }

}
