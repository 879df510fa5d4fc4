/*
 * Carries the sign-in data bundle across the activity's recreation as a parcel. On start it opens
 * the web login screen with a copy of that bundle. attach stores the activity and context, and
 * detach clears them, so no reference outlives an instance. The Google services version is only
 * logged; start shows the web login in every case.
 */
package ru.pelraro.auth.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.GoogleApiAvailability;

import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.WebLoginFragment;

/**
 * Google sign-in through the device's Google services. Where the device has none (this build's
 * stand-in answers "not available") the sign-in falls back to the web login screen.
 */
@LogConfig(logLevel = Level.D, logTag = "AppAuthGoogleSignInDelegate")
public class AppAuthGoogleSignInDelegate implements LifecycleDelegate {

    private static final Log LOG = Log.getLog(AppAuthGoogleSignInDelegate.class);

    private final Bundle mData;
    private Context mContext;
    private BaseAuthActivity<?> mActivity;

    public AppAuthGoogleSignInDelegate(Bundle data) {
        // Copied, so later changes by the caller do not reach the stored data; null becomes an
        // empty bundle.
        mData = data == null ? new Bundle() : new Bundle(data);
    }

    protected AppAuthGoogleSignInDelegate(Parcel in) {
        // Reads the bundle written by writeToParcel, using this class's loader for any parcelables
        // inside it.
        mData = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void attach(Context context, BaseAuthActivity<?> activity) {
        mContext = context;
        mActivity = activity;
    }

    @Override
    public void detach() {
        mContext = null;
        mActivity = null;
    }

    @Override
    public void handleNewIntent(Intent intent) {
    }

    /**
     * Google services are needed for the app sign-in; a client library of version 0 is none, and
     * the web login is shown instead.
     */
    public void start(LoginActivity activity) {
        int version = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        LOG.d("Google services " + (version == 0 ? "not available" : version) + ", web login");
        // A fresh copy is passed, so the fragment cannot change the stored data.
        activity.showFragmentWithArgs(new WebLoginFragment(), new Bundle(mData));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mData);
    }

    /**
     * Required by Parcelable to rebuild the delegate from a parcel.
     */
    public static final Parcelable.Creator<AppAuthGoogleSignInDelegate> CREATOR = new Parcelable.Creator<AppAuthGoogleSignInDelegate>() {
        @Override
        public AppAuthGoogleSignInDelegate createFromParcel(Parcel in) {
            return new AppAuthGoogleSignInDelegate(in);
        }

        @Override
        public AppAuthGoogleSignInDelegate[] newArray(int size) {
            return new AppAuthGoogleSignInDelegate[size];
        }
    };
}
