/*
 * Base class for effects that show or hide an activity's system bars and its UI controller. The
 * static create methods hand out subclasses chosen once, when the class loads, by the device's SDK
 * level. An effect must be attached to an activity and a ViewVisibilityAnimator before show, hide
 * or reset, or checkAttached throws IllegalStateException. show and hide route to the apply and
 * release hooks. Subclasses post delayed Runnables through postDelayedAction and drop them with
 * cancelPendingActions, and the inner actions call back into the enclosing effect, for example to
 * notify the EffectListener.
 */
package ru.pelraro.util.immerse;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.NavigationBarHelper;
import unnamed.ViewVisibilityAnimator;

public abstract class ImmerseEffect implements Parcelable {

    /**
     * KitKat or newer gets the KitKat factory; older devices get the legacy factory, which returns
     * an AlwaysShownUiEffect for every request.
     */
    private static EffectFactory sFactory =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? new KitKatEffectFactory()
            : new LegacyEffectFactory();
    private Activity mActivity;
    private ViewVisibilityAnimator mUiController;
    /**
     * Created lazily by postDelayedAction, so it stays null until a subclass posts its first
     * action, and cancelling before then does nothing.
     */
    @Nullable
    private Handler mHandler;
    private EffectListener mListener;
    private NavigationBarHelper helper = new NavigationBarHelper();

    public static ImmerseEffect createFullEffect() {
        return sFactory.createFullEffect();
    }

    public static ImmerseEffect createHideActionBarEffect() {
        return sFactory.createHideActionBarEffect();
    }

    public static ImmerseEffect createAlwaysShownEffect() {
        return sFactory.createAlwaysShownEffect();
    }

    public void setListener(EffectListener listener) {
        mListener = listener;
    }

    /**
     * The fields are set before checkAttached runs, so a null argument throws here before
     * onAttached is called.
     */
    public final void attach(@NotNull Activity activity, @NotNull ViewVisibilityAnimator uiController) {
        mActivity = activity;
        mUiController = uiController;
        checkAttached();
        onAttached();
    }

    /**
     * Calls onDetached before clearing queued actions. The activity and controller stay set.
     */
    public final void reset() {
        checkAttached();
        onDetached();
        cancelPendingActions();
    }

    public void cancelPendingActions() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses by isImmersed: an immersed effect is hidden and any other is shown, both with the
     * animation flag set to true.
     */
    public void toggle() {
        if (isImmersed()) {
            hide(true);
        } else {
            show(true);
        }
    }

    public void onAttached() {
    }

    public void onDetached() {
        // no-op
    }

    abstract public boolean isImmersed();

    public void apply(boolean visible) {
        // no-op
    }

    public void release(boolean visible) {
        // no-op
    }

    public void applyToActivity(@NotNull Activity activity) {
        // no-op
    }

    public void restoreState() {
        // no-op
    }

    /**
     * The target's layout params must be MarginLayoutParams, or the cast throws
     * ClassCastException. The bottom margin becomes getBottomInset, which is 0 unless a subclass
     * overrides it.
     */
    public void applyBottomMargin(Context context, View target) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        lp.bottomMargin = getBottomInset(context);
        target.setLayoutParams(lp);
        target.invalidate();
    }

    public int getBottomInset(Context context) {
        return 0;
    }

    public final void show(boolean visible) {
        checkAttached();
        apply(visible);
    }

    public final void hide(boolean visible) {
        checkAttached();
        release(visible);
    }

    protected void notifyListener() {
        if (mListener != null) {
            mListener.onApplied();
        }
    }

    private void checkAttached() {
        if (!isAttached()) {
            throw new IllegalStateException();
        }
    }

    public boolean isAttached() {
        return mActivity != null && mUiController != null;
    }

    /**
     * new Handler() binds to the looper of the thread that makes the first post, so later posts
     * and cancellations go to that same thread.
     */
    protected void postDelayedAction(Runnable action, int delay) {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(action, delay);
    }

    @NotNull
    protected Activity getActivity() {
        return mActivity;
    }

    @NotNull
    protected ViewVisibilityAnimator getUiController() {
        return mUiController;
    }

    protected View getDecorView() {
        return getActivity().getWindow().getDecorView();
    }

    protected NavigationBarHelper getHelper() {
        return helper;
    }

    /**
     * Receives onApplied from notifyListener, either directly or through NotifyAppliedAction after
     * a delay.
     */
    public interface EffectListener {
        void onApplied();
    }

    interface EffectFactory {
        ImmerseEffect createFullEffect();

        ImmerseEffect createHideActionBarEffect();

        ImmerseEffect createAlwaysShownEffect();
    }

    static class KitKatEffectFactory implements EffectFactory {
        private KitKatEffectFactory() {
        }

        @Override
        public ImmerseEffect createFullEffect() {
            return new KitKatFullImmerseEffect();
        }

        @Override
        public ImmerseEffect createHideActionBarEffect() {
            return new HideActionBarEffect();
        }

        @Override
        public ImmerseEffect createAlwaysShownEffect() {
            return new KitKatAlwaysShownUiEffect();
        }
    }

    static class LegacyEffectFactory implements EffectFactory {

        private LegacyEffectFactory() {
        }

        @Override
        public ImmerseEffect createFullEffect() {
            return createAlwaysShownEffect();
        }

        @Override
        public ImmerseEffect createHideActionBarEffect() {
            return createAlwaysShownEffect();
        }

        @Override
        public ImmerseEffect createAlwaysShownEffect() {
            return new AlwaysShownUiEffect();
        }
    }

    /**
     * Inner classes keep a reference to the enclosing effect, so run uses that effect's listener,
     * controller and decor view.
     */
    public class NotifyAppliedAction implements Runnable {
        protected NotifyAppliedAction() {
        }

        @Override
        public void run() {
            notifyListener();
        }
    }

    /**
     * Shows the controller only when it is hidden and leaves a shown controller alone.
     */
    public class ShowActionBarAction implements Runnable {
        protected ShowActionBarAction() {
        }

        @Override
        public void run() {
            if (!getUiController().isShown()) {
                getUiController().show(true);
            }
        }
    }

    /**
     * When run, it sets the given flags on the decor view and requests layout, so a flag change
     * can be deferred to a later message.
     */
    public class SetUiFlagsAction implements Runnable {
        private final int mFlags;

        public SetUiFlagsAction(int flags) {
            mFlags = flags;
        }

        @Override
        public void run() {
            getDecorView().setSystemUiVisibility(mFlags);
            getDecorView().requestLayout();
        }
    }

}
