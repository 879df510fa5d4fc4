/*
 * Contract for a helper kept across a sign-in activity's recreation. attach binds it to each new
 * instance, and detach drops that link.
 */
package ru.pelraro.auth.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ru.pelraro.auth.BaseAuthActivity;

/**
 * A helper that lives as long as a sign-in activity, survives its recreation as a parcel and is
 * attached to each new instance.
 */
public interface LifecycleDelegate extends Parcelable {

    void attach(Context context, BaseAuthActivity<?> activity);

    void detach();

    void handleNewIntent(Intent intent);
}
