/*
 * Draws a filled circle topped by either a pie slice or a cross, driven by events from an attached
 * player. attachPlayer registers two listeners on player.k(). The progress listener recomputes
 * remainingMillis from durationSeconds and player.f() and requests a redraw, and the reset
 * listener zeroes durationSeconds. onDraw reads remainingMillis and draws the slice when it is
 * positive and the cross otherwise, so until a player is attached the value stays 0 and the cross
 * shows.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.facebook.ads.internal.view.d.a.b;
import com.facebook.ads.internal.view.d.a.n;
import com.facebook.ads.internal.view.m;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders a clock ("pie") indicating the time remaining in the attached video.
 * Once the time has run out, a cross is drawn instead.
 */
public class CountdownView extends View implements PlayerAttachable {
    private m player;

    /**
     * Atomic because it is written in the progress listener, which redraws through postInvalidate
     * (callable from any thread), and read in onDraw.
     */
    private final AtomicInteger remainingMillis;

    private final ProgressSubscriber progressListener;
    private final ResetSubscriber resetListener;

    // The arc representing the remaining time
    private final Paint progressPaint;
    private final Paint backgroundPaint;
    private final Paint crossPaint;

    private final RectF arcBounds;

    private int durationSeconds;

    public CountdownView(final Context context, final int durationSeconds, final int color) {
        super(context);

        final float density = getResources().getDisplayMetrics().density;

        this.remainingMillis = new AtomicInteger(0);

        this.progressListener = new ProgressSubscriber() {
            @Override
            public void onEvent(n event) {
                // For example, durationSeconds 15 and player.f() returning 4000 gives 15000 - 4000
                // = 11000. After a reset, durationSeconds is 0, so the result is at most 0
                // whenever f() is non-negative and the cross stays.
                remainingMillis.set(CountdownView.this.durationSeconds * 1000 - player.f());
                postInvalidate();
            }
        };

        this.resetListener = new ResetSubscriber() {
            @Override
            public void onEvent(b event) {
                // No redraw is requested here, so the change shows only at the next progress event
                // or draw.
                CountdownView.this.durationSeconds = 0;
            }
        };

        this.durationSeconds = durationSeconds;

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(color);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.LTGRAY);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(1 * density);
        backgroundPaint.setAntiAlias(true);

        crossPaint = new Paint();
        crossPaint.setColor(0xFF666666);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(2 * density);
        crossPaint.setAntiAlias(true);

        arcBounds = new RectF();
    }

    @Override
    public void attachPlayer(final m videoView) {
        this.player = videoView;
        this.player.k().a(progressListener);
        this.player.k().a(resetListener);
    }

    public boolean isCountdownFinished() {
        // True only with a player attached and either durationSeconds at or below 0 or
        // remainingMillis below 0. A remaining value of exactly 0 still counts as unfinished.
        return player != null && !(durationSeconds > 0 && remainingMillis.get() >= 0);
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int paddedWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int paddedHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int minPixels = Math.min(paddedWidth, paddedHeight);

        canvas.drawCircle(getPaddingLeft() + minPixels / 2, getPaddingTop() + minPixels / 2, minPixels / 2, backgroundPaint);

        if (remainingMillis.get() <= 0) {
            // The cross spans the middle third of the padded square: with minPixels 90, both
            // strokes run between offsets 30 and 60.
            canvas.drawLine(getPaddingLeft() + minPixels / 3, getPaddingTop() + minPixels / 3, getPaddingLeft() + 2 * (minPixels / 3), getPaddingTop() + 2 * (minPixels / 3), crossPaint);
            canvas.drawLine(getPaddingLeft() + 2 * (minPixels / 3), getPaddingTop() + minPixels / 3, getPaddingLeft() + minPixels / 3, getPaddingTop() + 2 * (minPixels / 3), crossPaint);
        } else {
            arcBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            // The sweep is negative, so the slice runs counter-clockwise from 12 o'clock. For
            // example, 11000 ms left of 15 s gives -(11000*360)/15000 = -264 degrees. The bounds
            // use the full padded width and height, not the square.
            canvas.drawArc(arcBounds, -90, (float) -(remainingMillis.get() * 360) / (durationSeconds * 1000), true, progressPaint);
        }

        super.onDraw(canvas);
    }
}
