/*
 * Shows the security settings screen by placing a SecuritySettingsFragment in the layout's
 * fragment container on creation, and logs a "Security_View" analytics event with no parameters
 * unless the instance is a DetachedContext.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ui.BaseMailActivity;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.SecuritySettingsFragment;

public class SecuritySettingsActivity extends BaseMailActivity {

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_settings);
        addFragmentToContainer(R.id.fragment_container, new SecuritySettingsFragment());
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(this).logEvent("Security_View", params);
        }
    }
}
