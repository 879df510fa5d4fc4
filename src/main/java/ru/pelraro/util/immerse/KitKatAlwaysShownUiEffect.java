/*
 * A variant of AlwaysShownUiEffect for KitKat and newer that keeps the bars shown but uses
 * KitKatFullImmerseEffect.SHOW as its flag value, so content is laid out behind visible system
 * bars. Its bottom inset equals the navigation bar offset from NavigationBarHelper, which lets
 * applyBottomMargin keep views clear of the navigation bar.
 */
package ru.pelraro.util.immerse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatAlwaysShownUiEffect extends AlwaysShownUiEffect {
    public static final Parcelable.Creator<KitKatAlwaysShownUiEffect> CREATOR = new Parcelable.Creator<KitKatAlwaysShownUiEffect>() {
        @Override
        public KitKatAlwaysShownUiEffect createFromParcel(Parcel source) {
            return new KitKatAlwaysShownUiEffect(source);
        }

        @Override
        public KitKatAlwaysShownUiEffect[] newArray(int size) {
            return new KitKatAlwaysShownUiEffect[size];
        }
    };

    KitKatAlwaysShownUiEffect() {
    }

    KitKatAlwaysShownUiEffect(Parcel pc) {
        super(pc);
    }

    @Override
    protected int getSystemUiFlags() {
        return KitKatFullImmerseEffect.SHOW;
    }

    /**
     * Works on any activity passed in and needs no attach, unlike show.
     */
    @Override
    public void applyToActivity(@NotNull Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(KitKatFullImmerseEffect.SHOW);
        activity.getWindow().getDecorView().requestLayout();
    }

    @Override
    public int getBottomInset(Context context) {
        return getHelper().getNavigationBarOffset(context);
    }

}
