/*
 * Shows or hides the UI controller while keeping the decor view's system UI flags at 0, and
 * records in mImmersed whether the controller was last shown. Each show or hide first cancels the
 * delayed actions this effect posted, so an older queued callback cannot run after the new step.
 * The flag goes into a Parcel as a single byte and is read back the same way.
 */
package ru.pelraro.util.immerse;

import android.os.Parcel;
import android.os.Parcelable;

public class HideActionBarEffect extends ImmerseEffect {
    public static final Parcelable.Creator<HideActionBarEffect> CREATOR = new Parcelable.Creator<HideActionBarEffect>() {
        @Override
        public HideActionBarEffect createFromParcel(Parcel source) {
            return new HideActionBarEffect(source);
        }

        @Override
        public HideActionBarEffect[] newArray(int size) {
            return new HideActionBarEffect[size];
        }
    };
    private boolean mImmersed;

    public HideActionBarEffect() {
    }

    protected HideActionBarEffect(Parcel pc) {
        mImmersed = pc.readByte() != 0;
    }

    @Override
    public void onAttached() {
        // Starts from the controller's current state, so a controller that is already shown counts
        // as immersed and toggle will hide it.
        mImmersed = getUiController().isShown();
    }

    @Override
    public void apply(boolean visible) {
        cancelPendingActions();
        // Flags are reset only when nonzero, which avoids a needless layout pass.
        if (getDecorView().getSystemUiVisibility() != 0) {
            getDecorView().setSystemUiVisibility(0);
            getDecorView().requestLayout();
        }
        getUiController().show(visible);
        mImmersed = true;
    }

    @Override
    public void release(boolean visible) {
        cancelPendingActions();
        getUiController().hide(visible);
        mImmersed = false;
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
