/*
 * Shows one push filter type: a switch bound to the type's group filter, a list of its item
 * filters and an empty-state text. The screen starts from the filters passed in the intent and
 * swaps in each fresh set that onFiltersLoaded delivers. Toggling the switch sends the group
 * change through the push filter editor only while the network is up; otherwise the switch flips
 * back. setSwitchChecked moves the switch from code without sending a change.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;

import tormail.mail.ru.R;

import unnamed.NetworkUtils;
import unnamed.PushFilterAdapter;

/**
 * The push filters of one type: a switch for the type's group filter above the list of its item
 * filters. PushFilterSettingsActivity puts the type key ({@code extra_filter_type_key}), the
 * preference key and title and the loaded filters ({@code filters}) into the intent.
 */
public class PushFilterActivity extends PushBaseSettingsActivity {

    private PushFilter.Type mType;
    private FilterAccessor mFilters;
    private PushFilterAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = PushFilter.Type.fromKey(getIntent().getStringExtra("extra_filter_type_key"));
        // The intent must carry filters; without them the next line throws NullPointerException.
        mFilters = (FilterAccessor) getIntent().getParcelableExtra("filters");
        mAdapter = new PushFilterAdapter(this, mFilters.get(mType));
        setListAdapter(mAdapter);

        TextView emptyView = new TextView(this);
        emptyView.setText(mType.getEmptyTitleId());
        int padding = getResources().getDimensionPixelSize(R.dimen.dropdown_item_padding);
        emptyView.setPadding(padding, padding, padding, padding);
        ((ViewGroup) getListView().getParent()).addView(emptyView, 0);
        getListView().setEmptyView(emptyView);
        // Added last, so the switch stands above the empty text.
        addSwitchView();
    }

    @Override
    protected PushFilterChangedObserver createFilterObserver() {
        return PushFilterChangedObserver.createFiltersChangeObserver(getStateHelper());
    }

    /**
     * The switch shows the state of the type's group filter, kept in the database rather than in
     * the preferences.
     */
    @Override
    protected boolean getStoredValue() {
        return mFilters.getGroupFilter(mType).getState();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Offline, the switch is moved back without running this method again, and nothing is
            // sent.
            setSwitchChecked(!isChecked);
            showNoConnectionError(this);
        } else {
            // Online, only the group filter of this type is marked with the new state.
            CommonDataManager.from(this).getPushFilterEditor().markGroup(mFilters.getGroupFilter(mType), isChecked);
        }
    }

    @Override
    public void onFiltersLoaded(@NotNull FilterAccessor filters) {
        // Replaces the accessor so getStoredValue and later toggles use the new set, then
        // refreshes the list and the switch.
        mFilters = filters;
        mAdapter.updateFilters(filters.get(mType));
        setSwitchChecked(getStoredValue());
    }

    @Override
    public void onFiltersLoadingFailed() {
        Toast.makeText(this, R.string.error_loading_push_filters, Toast.LENGTH_SHORT).show();
    }

    private void setSwitchChecked(boolean checked) {
        CompoundButton pushSwitch = getPushSwitch();
        // The listener is detached during setChecked; otherwise onCheckedChanged would run and
        // send markGroup for a change made by code.
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setChecked(checked);
        pushSwitch.setOnCheckedChangeListener(this);
    }
}
