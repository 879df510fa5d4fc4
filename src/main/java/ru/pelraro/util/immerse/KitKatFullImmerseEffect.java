/*
 * Switches between visible bars with content laid out behind them and KitKat immersive mode,
 * keeping the UI controller in step with the system bars. apply shows the controller and sets
 * SHOW; release sets HIDE, hides the controller and notifies the listener after a delay. Attaching
 * registers the effect as the decor view's system UI visibility listener, and onDetached removes
 * it; that callback updates the controller and mImmersed when the system itself shows or hides the
 * bars. mImmersed is true while the bars are shown, and it survives parceling as one byte.
 */
package ru.pelraro.util.immerse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "KitKatFullImmerseEffect")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatFullImmerseEffect extends ImmerseEffect implements View.OnSystemUiVisibilityChangeListener {
    public static final Parcelable.Creator<KitKatFullImmerseEffect> CREATOR = new Parcelable.Creator<KitKatFullImmerseEffect>() {
        @Override
        public KitKatFullImmerseEffect createFromParcel(Parcel source) {
            return new KitKatFullImmerseEffect(source);
        }

        @Override
        public KitKatFullImmerseEffect[] newArray(int size) {
            return new KitKatFullImmerseEffect[size];
        }
    };

    /**
     * SHOW sets only layout flags, so the bars stay visible; HIDE adds fullscreen, hidden
     * navigation and immersive on top of them.
     */
    public static final int SHOW = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    public static final int HIDE = SHOW | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;

    private boolean mImmersed;

    public KitKatFullImmerseEffect() {
    }

    protected KitKatFullImmerseEffect(Parcel pc) {
        super();
        mImmersed = pc.readByte() != 0;
    }

    @Override
    public void onAttached() {
        mImmersed = getUiController().isShown();
        getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onDetached() {
        getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void apply(boolean visible) {
        cancelPendingActions();

        getUiController().show(visible);
        if (getDecorView().getSystemUiVisibility() != KitKatFullImmerseEffect.SHOW) {
            getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.SHOW);
            getDecorView().requestLayout();
        }
        mImmersed = true;
    }

    /**
     * The delay is 750 ms when the controller was shown and the hide is animated, and 500 ms
     * otherwise. A queued notification is dropped if another apply, release or visibility callback
     * runs first, since each of them begins with cancelPendingActions.
     */
    @Override
    public void release(boolean visible) {
        cancelPendingActions();

        if (getUiController().isShown()) {
            getUiController().hide(visible);
            getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.HIDE);
            if (visible) {
                postDelayedAction(new NotifyAppliedAction(), 750);
            } else {
                postDelayedAction(new NotifyAppliedAction(), 500);
            }
        } else {
            getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.HIDE);
            postDelayedAction(new NotifyAppliedAction(), 500);
        }

        mImmersed = false;
    }

    /**
     * Sets SHOW only when immersed; when not immersed, the activity's flags are left as they are.
     */
    @Override
    public void applyToActivity(@NotNull Activity activity) {
        if (mImmersed) {
            activity.getWindow().getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.SHOW);
        }
    }

    /**
     * Reapplies the state held in mImmersed without animation when the decor flags no longer match
     * it. For example, when mImmersed is true it sets the SHOW flags and shows the controller.
     */
    @Override
    public void restoreState() {
        if (mImmersed && getDecorView().getSystemUiVisibility() != KitKatFullImmerseEffect.SHOW) {
            getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.SHOW);
            getUiController().show(false);
        } else if (!mImmersed && getDecorView().getSystemUiVisibility() != KitKatFullImmerseEffect.HIDE) {
            getUiController().hide(false);
            getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.HIDE);
        }
    }

    /**
     * Only two exact values are handled: fullscreen plus hidden navigation, and 0. Any other
     * combination only cancels pending actions. In the visible branch the flag update is posted
     * with delay 0, so it runs as a later message rather than inside this callback.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        cancelPendingActions();
        if (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
            if (getUiController().isShown()) {
                getUiController().hide(false);
            }
            mImmersed = false;
            notifyListener();
        } else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            if (!getUiController().isShown()) {
                getUiController().show(false);
            }
            if (getDecorView().getSystemUiVisibility() != KitKatFullImmerseEffect.SHOW) {
                postDelayedAction(new SetUiFlagsAction(KitKatFullImmerseEffect.SHOW), 0);
            }
            mImmersed = true;
            notifyListener();
        }
    }
    
    @Override
    public int getBottomInset(Context context) {
        return getHelper().getNavigationBarOffset(context);
    }

    @Override
    public boolean isImmersed() {
        return mImmersed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mImmersed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
