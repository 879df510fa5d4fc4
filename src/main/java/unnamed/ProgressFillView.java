/*
 * Draws a bar that fills part of the view's width from the left edge, updated from player events
 * once attachPlayer registers the progress and reset listeners on player.k(). The bar is painted
 * before super.draw, so the view's regular drawing lands on top of it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

import com.facebook.ads.internal.view.d.a.b;
import com.facebook.ads.internal.view.d.a.n;
import com.facebook.ads.internal.view.m;

public class ProgressFillView extends View implements PlayerAttachable {
    @Nullable private m player;

    /**
     * Stays between 0 and 1 only while player.f() lies between 0 and player.o(); the value is not
     * clamped.
     */
    private float fillFraction;

    private final ProgressSubscriber progressListener;
    private final ResetSubscriber resetListener;

    private final Paint fillPaint;
    private final Rect fillBounds;

    public ProgressFillView(final Context context) {
        super(context);

        this.progressListener = new ProgressSubscriber() {
            @Override
            public void onEvent(n event) {
                if (player != null) {
                    final int duration = player.o();

                    if (duration > 0) {
                        // For example, f() of 3000 over o() of 12000 gives 0.25, so a 400 px wide
                        // view fills 100 px. A non-positive o() yields 0 instead of being used as
                        // a divisor.
                        fillFraction = (float) player.f() / duration;
                    } else {
                        fillFraction = 0.0f;
                    }

                    postInvalidate();
                }
            }
        };

        this.resetListener = new ResetSubscriber() {
            @Override
            public void onEvent(b event) {
                if (player != null) {
                    fillFraction = 0.0f;
                    postInvalidate();
                }
            }
        };

        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF6E99F8);

        this.fillBounds = new Rect();
    }

    @Override
    public void attachPlayer(final m player) {
        this.player = player;
        this.player.k().a(progressListener);
        this.player.k().a(resetListener);
    }

    @Override
    public void draw(final Canvas canvas) {
        fillBounds.set(0, 0, (int) (getWidth() * fillFraction), getHeight());
        canvas.drawRect(fillBounds, fillPaint);

        super.draw(canvas);
    }
}
