/*
 * Lists one preference for each push filter type and shows each type's current state as its
 * summary. It starts from the FilterAccessor passed in the intent and reloads the filters while
 * the screen is started. A group observer reloads them when they change. Each preference's intent
 * carries the type key, preference key, title and latest filters for the screen it opens. The
 * SOCIAL and SERVICE filters are disabled when no account supports the filters feature.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilter.Type;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;

import tormail.mail.ru.R;

import unnamed.PushFilterLoader;

public class PushFilterSettingsActivity extends BaseSettingsActivity implements OnFiltersLoadedListener.Subscriber {

    private PushFilterLoader pushStateHelper;
    private PushFilterChangedObserver filterObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_filter_preference);
        setTitle(R.string.mapp_settings_filtration);
        pushStateHelper = new PushFilterLoader(this, this);
        filterObserver = PushFilterChangedObserver.createGroupFiltersChangeObserver(pushStateHelper);
        // The intent must carry a FilterAccessor under "filters"; this first pass reads it without
        // a null check.
        FilterAccessor filters = (FilterAccessor) getIntent().getParcelableExtra("filters");
        // Every Type needs a preference in the XML whose key is type.getKey() and which has an
        // intent.
        for (Type type : Type.values()) {
            bindFilterPreference(type, filters);
        }
        // Summaries are filled from the passed-in filters right away, before the async load in
        // onStart replaces them.
        onFiltersLoaded(filters);
    }

    private void bindFilterPreference(Type type, FilterAccessor filters) {
        Preference preference = findFilterPreference(type);
        Intent intent = preference.getIntent();
        intent.putExtra("extra_filter_type_key", type.getKey());
        intent.putExtra("extra_key", preference.getKey());
        intent.putExtra("extra_title", preference.getTitle());
        intent.putExtra("filters", filters);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading starts after the observer is registered. Results come back through
        // onFiltersLoaded or onFiltersLoadingFailed.
        getDataManager5().registerObserver(filterObserver);
        pushStateHelper.loadFilters();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDataManager5().unregisterObserver(filterObserver);
        pushStateHelper.cancelLoading();
    }

    @Override
    public void onFiltersLoaded(FilterAccessor result) {
        for (Type type : Type.values()) {
            Preference preference = findFilterPreference(type);
            preference.setSummary(getFilterStateSummary(result.getGroupFilter(type).getState(), this));
            // The "filters" extra is replaced with the latest result, so a screen opened next gets
            // the current state, not the copy from onCreate.
            preference.getIntent().putExtra("filters", result);
        }
        // Only SOCIAL and SERVICE are disabled; other types stay enabled even when no account
        // supports filters.
        if (noAccountSupportsFilters()) {
            disableFilterPreference(Type.SOCIAL);
            disableFilterPreference(Type.SERVICE);
        }
    }

    @Override
    public void onFiltersLoadingFailed() {
        Toast.makeText(this, R.string.error_loading_push_filters, Toast.LENGTH_SHORT).show();
    }

    public void disableFilterPreference(Type type) {
        Preference pref = findFilterPreference(type);
        pref.setEnabled(false);
    }

    private Preference findFilterPreference(Type filterType) {
        return findPreference(filterType.getKey());
    }

    /**
     * Returns true when there are no accounts, or when no account's login supports
     * MailFeature.FILTERS. It stops at the first account that does.
     */
    public boolean noAccountSupportsFilters() {
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        for (final MailboxProfile profile : dataManager.getAccounts()) {
            if (dataManager.isFeatureSupported(profile.getLogin(), MailFeature.FILTERS)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The data manager comes from the application object. onStart and onStop both use it, so the
     * same instance gets registered and unregistered.
     */
    protected CommonDataManager getDataManager5() {
        return ((MailApplication) getApplicationContext()).getDataManager();
    }
}
