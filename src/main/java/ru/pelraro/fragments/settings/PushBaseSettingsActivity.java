/*
 * Gives push-settings screens a shared filter-loading lifecycle. onCreate sets up the data
 * manager, a filter loader that reports back to this activity, and an observer supplied by the
 * subclass. While the screen is started, the observer is registered and filters are loaded. onStop
 * cancels loading and unregisters the observer. reportState pushes settings for all accounts and
 * logs the switch state.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.util.push.SettingsUtil;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.PushFilterLoader;

public abstract class PushBaseSettingsActivity extends SwitchActivity implements OnFiltersLoadedListener.Subscriber {

    private PushFilterLoader pushStateHelper;

    private PushFilterChangedObserver filterObserver;

    private CommonDataManager dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(this);
        pushStateHelper = new PushFilterLoader(this, this);
        // The loader is created first, so a subclass can build its observer from getStateHelper().
        // This runs inside onCreate, before any later subclass code in its own onCreate.
        filterObserver = createFilterObserver();
    }

    protected abstract PushFilterChangedObserver createFilterObserver();

    @Analytics
    public void reportState(boolean isChecked) {
        // Settings for all accounts are sent before logging, whether or not the event is logged.
        SettingsUtil.sendSettingsAllAccounts(this);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("State", String.valueOf(isChecked));
        // Logging is skipped when this instance is a DetachedContext.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Notifications_State", params);
        }
    }

    protected boolean isPushRegistered() {
        return ((MailApplication) getApplicationContext()).getPushTransport().isRegistered();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered before loading starts, so changes made during the load are
        // still seen. onStop reverses this to keep both inside the started period.
        dataManager.registerObserver(filterObserver);
        pushStateHelper.loadFilters();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pushStateHelper.cancelLoading();
        dataManager.unregisterObserver(filterObserver);
    }

    protected PushFilterLoader getStateHelper() {
        return pushStateHelper;
    }

}
