/*
 * Hosts the avatar-and-name settings fragment in the layout's fragment container and logs a view
 * event to analytics when the activity is not a DetachedContext. Permission requests from the
 * screen go to the base activity's permission flow under a single request code.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

public class AccountAvatarAndNameActivity extends BaseMailActivity {

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_avatar_name);
        addFragmentToContainer(R.id.fragment_container, new AccountAvatarAndNameFragment());
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Settings_NameAvatar_View", params);
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // Whatever permissions are passed, they are requested under the external storage request
        // code, so the result arrives under that code.
        requestAccessPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }
}
