/*
 * Keeps the system bars and the UI controller visible at all times, setting the decor view's
 * system UI flags to whatever getSystemUiFlags returns, which subclasses override. Attaching shows
 * the UI at once through show, which calls apply. isImmersed is always true, so the base toggle
 * always calls hide, whose release is the inherited no-op.
 */
package ru.pelraro.util.immerse;

import android.os.Parcel;
import android.os.Parcelable;

class AlwaysShownUiEffect extends ImmerseEffect {
    public static final Parcelable.Creator<AlwaysShownUiEffect> CREATOR = new Parcelable.Creator<AlwaysShownUiEffect>() {
        @Override
        public AlwaysShownUiEffect createFromParcel(Parcel source) {
            return new AlwaysShownUiEffect(source);
        }

        @Override
        public AlwaysShownUiEffect[] newArray(int size) {
            return new AlwaysShownUiEffect[size];
        }
    };

    public AlwaysShownUiEffect() {
    }

    protected AlwaysShownUiEffect(Parcel pc) {
    }

    @Override
    public void onAttached() {
        show(true);
    }

    protected int getSystemUiFlags() {
        return 0;
    }

    /**
     * When the controller is already shown, the flags are rewritten without a check. Otherwise the
     * controller is shown, the flags are set only if they differ, and the listener is notified 350
     * ms later on the effect's handler.
     */
    @Override
    public void apply(boolean visible) {
        if (getUiController().isShown()) {
            getDecorView().setSystemUiVisibility(getSystemUiFlags());
            getDecorView().requestLayout();
        } else {
            getUiController().show(true);
            if (getDecorView().getSystemUiVisibility() != getSystemUiFlags()) {
                getDecorView().setSystemUiVisibility(getSystemUiFlags());
                getDecorView().requestLayout();
            }
            postDelayedAction(new NotifyAppliedAction(), 350);
        }
    }

    @Override
    public boolean isImmersed() {
        return true;
    }

    /**
     * Nothing is written, which matches the Parcel constructor, since it reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
