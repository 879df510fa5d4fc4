/*
 * Registration screen host. It inflates the layout from getLayoutRes and sets up the toolbar
 * action bar. It then logs a Registration_View analytics event with an empty parameter map, unless
 * this instance is a DetachedContext.
 */
package ru.pelraro.registration;

import android.os.Bundle;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.BaseToolbarActivity;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.RegistrationRes;

public class RegistrationActivity extends BaseToolbarActivity {

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initActionBar();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Registration_View", params);
        }
    }

    /**
     * Subclasses can override this to change which layout onCreate inflates.
     */
    public int getLayoutRes(){return RegistrationRes.layout.registration_activity;}
}
