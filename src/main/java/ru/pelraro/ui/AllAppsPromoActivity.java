/*
 * Lists app-wall ad banners on a screen with a toolbar. onCreate starts with an empty adapter,
 * then loadAds sends a LoadMyTargetAdsEvent to the accessor fragment, which this class makes an
 * AllAppsPromoFragment. When banner sections arrive, that fragment's onMailsLoaded puts the
 * banners into the activity's adapter. Each click on a row is passed to MyTargetAdsManager and the
 * list is then redrawn.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.LoadMyTargetAdsEvent;

import tormail.mail.ru.R;

import unnamed.AccessorFragment;
import unnamed.AppwallAdapter;
import unnamed.BannerSection;
import unnamed.MailsLoadedCallback;
import unnamed.MyTargetAdsManager;

public class AllAppsPromoActivity extends AccessActivity implements AdapterView.OnItemClickListener {

    private AppwallAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adman_all_apps);
        ListView listView = (ListView) findViewById(R.id.listView);
        // The list starts empty; its content only arrives later through onMailsLoaded.
        adapter = new AppwallAdapter(new ArrayList<NativeAppwallBanner>(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarToolbar.setTitle(getResources().getString(R.string.adman_wall_section));
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AllAppsPromoActivity.this.onBackPressed();
            }
        });

        loadAds();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NativeAppwallBanner banner = adapter.getBanner(position);
        MyTargetAdsManager.from(this).onBannerClick(banner);
        // The rows are redrawn after each click has been reported to the ads manager.
        adapter.notifyDataSetChanged();
    }

    private void loadAds() {
        // The cast holds because createAccessor below returns an AllAppsPromoFragment; a subclass
        // that returns another fragment type would get a ClassCastException here.
        LoadMyTargetAdsEvent event = new LoadMyTargetAdsEvent((AllAppsPromoFragment) getAccessorFragment());
        sendAccessEvent(event);
    }

    @Override
    @NonNull
    protected AccessorFragment createAccessor() {
        return new AllAppsPromoFragment();
    }

    /**
     * Receives loaded banner sections for the activity it is attached to and writes them into that
     * activity's adapter.
     */
    public static class AllAppsPromoFragment extends AccessorFragment implements MailsLoadedCallback {
        @Override
        public void onMailsLoaded(List<BannerSection> bannerSections) {
            AllAppsPromoActivity activity = (AllAppsPromoActivity) getActivity();
            // getActivity is null once the fragment is detached, so results that arrive late are
            // dropped.
            if (activity == null || bannerSections.isEmpty()) {
                return;
            }
            // Only the extra banners of the first section are shown. An empty section list shows
            // nothing.
            activity.adapter.setBanners(bannerSections.get(0).getExtraBanners());
        }
    }
}
