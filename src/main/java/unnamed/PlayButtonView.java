/*
 * Builds a 75 dp translucent rounded panel with a 50 dp button centred inside it, and centres the
 * panel in its parent. The play, pause and reset listeners call playButton.a with true, false and
 * true respectively. a_ registers those listeners on player.k() and installs the button's touch
 * handler before passing the player to the superclass. On release, that handler calls player.g()
 * or player.m() depending on player.p().
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.d.a.b;
import com.facebook.ads.internal.view.d.a.h;
import com.facebook.ads.internal.view.d.a.j;
import com.facebook.ads.internal.view.d.b.l;
import com.facebook.ads.internal.view.d.b.n;
import com.facebook.ads.internal.view.m;

public class PlayButtonView extends n {

    private final PlaySubscriber playListener;
    private final PauseSubscriber pauseListener;
    private final ResetSubscriber resetListener;

    private final l playButton;
    private final Paint overlayPaint;
    private final RectF overlayBounds;

    public PlayButtonView(final Context context) {
        super(context);

        this.playListener = new PlaySubscriber() {
            @Override
            public void onEvent(h event) {
                PlayButtonView.this.playButton.a(true);
            }
        };

        this.pauseListener = new PauseSubscriber() {
            @Override
            public void onEvent(j event) {
                PlayButtonView.this.playButton.a(false);
            }
        };

        this.resetListener = new ResetSubscriber() {
            @Override
            public void onEvent(b event) {
                PlayButtonView.this.playButton.a(true);
            }
        };

        playButton = new l(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes are density-scaled: at density 2 the button is 100 px square and the panel is 150
        // px square.
        RelativeLayout.LayoutParams playButtonLayoutParams = new RelativeLayout.LayoutParams((int) (50 * metrics.density),
            (int) (50 * metrics.density));
        playButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonLayoutParams);
        playButton.a(true);

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(Color.BLACK);
        // An alpha of 0x77 out of 0xFF leaves the black overlay a little under half opaque.
        overlayPaint.setAlpha(0x77);
        overlayBounds = new RectF();

        setBackgroundColor(Color.TRANSPARENT);

        addView(playButton);

        setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            (int) (75.0 * metrics.density), (int) (75.0 * metrics.density));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void a_(final m player) {
        player.k().a(playListener);
        player.k().a(pauseListener);
        player.k().a(resetListener);

        playButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN is what makes Android deliver the later ACTION_UP of the
                // same gesture to this listener. Other actions, such as moves, are left
                // unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // On release, STARTED calls player.m(), and PREPARED, IDLE, PAUSED and
                // PLAYBACK_COMPLETED call player.g(). Any other state leaves the touch unconsumed.
                // player.p() is read again for each comparison.
                if (player.p() == com.facebook.ads.internal.view.d.c.d.PREPARED) {
                    player.g();
                } else if (player.p() == com.facebook.ads.internal.view.d.c.d.IDLE) {
                    player.g();
                } else if (player.p() == com.facebook.ads.internal.view.d.c.d.PAUSED) {
                    player.g();
                } else if (player.p() == com.facebook.ads.internal.view.d.c.d.STARTED) {
                    player.m();
                } else if (player.p() == com.facebook.ads.internal.view.d.c.d.PLAYBACK_COMPLETED) {
                    player.g();
                } else {
                    return false;
                }

                return true;
            }
        });

        super.a_(player);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float density = getContext().getResources().getDisplayMetrics().density;

        overlayBounds.set(0, 0, getWidth(), getHeight());
        // The overlay covers the whole view with 5 dp corners and is painted before super.onDraw.
        canvas.drawRoundRect(overlayBounds, 5 * density, 5 * density, overlayPaint);

        super.onDraw(canvas);
    }
}
