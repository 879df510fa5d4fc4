package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.appsflyer.AppsFlyerLib;

/**
 *
 * В общем виде выполняет задачи по авторизации
 */
public abstract class AuthDelegate<T extends Activity> implements Parcelable
{


    /**
     * Переключает на переданный аккаунт
     *
     * @param email Выбранный email
     * @param activity Activity, внутри которой все выполняется
     */
    public abstract void switchToAccount(String email, T activity);

    /**
     * Вызывается после авторизации
     *
     * @param activity Activity, внутри которой все выполняется
     * @param result Bundle с результатом
     */
    public abstract void onAuthSucceeded(T activity, Bundle result);

    /**
     * @return Тип аккаунта
     */
    public String getAccountType()
    {
        // Default account type; subclasses may override it to register under another type.
        return "ru.pelraro";
    }

    /**
     * Extra parameters sent with authorization, holding the device's AppsFlyer id under the key
     * "extenid".
     */
    public Bundle getExtraAuthParameters(Context context)
    {
        final Bundle bundle = new Bundle();
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        bundle.putString("extenid", uid);
        return bundle;
    }

    public abstract Bundle getResult();

    public abstract void setResult(Bundle extras);
}
