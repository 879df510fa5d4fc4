package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.view.VerticalParallaxHeaderView;
import ru.pelraro.fragments.view.VerticalRecyclerView;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CustomToolbar;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CompositeAdapter3;
import unnamed.DetachedContext;
import unnamed.FinishActivityClickListener;
import unnamed.ImageBackgroundLoader;
import unnamed.LinkListAdapter;
import unnamed.PackageRequests;
import unnamed.SingleViewAdapter;

public class AboutActivity extends BaseMailActivity {

    private CustomToolbar toolbar;
    private View toolbarShadow;
    /**
     * Set by createAdapter and read by the scroll listener, so the adapter must be built before
     * the listener is created.
     */
    private AboutHeaderItem headerItem;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new FinishActivityClickListener(this));
        toolbar.setTitle(R.string.mapp_set_other_about);
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getCopyrightText());
        }
        VerticalRecyclerView content = (VerticalRecyclerView) findViewById(R.id.legal_information);
        // Runs before the listener is created, because the listener's constructor already reads
        // headerItem.
        content.setAdapter(createAdapter());
        content.setOnScrollListener(new ParallaxScrollListener(content));
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Logging is skipped for a DetachedContext; the event is sent with no parameters.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Settings_About_View", params);
        }
    }

    private CompositeAdapter3 createAdapter() {
        CompositeAdapter3 adapter = new CompositeAdapter3();
        // Adapters are added in row order: header, legal links, acknowledgements.
        adapter.addAdapter(createHeaderItem());
        adapter.addAdapter(createLegalItem());
        adapter.addAdapter(new AcknowledgementsItem());
        return adapter;
    }

    private AboutHeaderItem createHeaderItem() {
        headerItem = new AboutHeaderItem();
        return headerItem;
    }

    private LinkListAdapter createLegalItem() {
        // Link items come from two parallel string arrays, one of keys and one of values.
        List<LinkListAdapter.LinkItem> items = LinkListAdapter.fromResources(this, R.array.legal_information_keys, R.array.legal_information_values);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        return new LinkListAdapter(items, R.layout.about_list_item, itemHeight);
    }

    @SuppressLint("StringFormatMatches")
    public String getCopyrightText() {
        // Format arguments are the current year and the app name string.
        return getString(R.string.copyright, new GregorianCalendar().get(Calendar.YEAR), getString(R.string.copyright_app_name));
    }

    public String getVersionText() {
        return getString(R.string.mapp_vers, getAppVersion(), getBuildDate());
    }

    public String getAppVersion() {
        // If the package lookup fails the result is null and an empty version name is used.
        PackageInfo pi = PackageRequests.create(this).getPackageInfo(getPackageName(), 0).returnOnError(null).get();
        return pi != null ? pi.versionName : "";
    }

    private String getBuildDate() {
        String formattedDate;
        try {
            // The build date resource is parsed as dd.MM.yyyy and shown in the device's date
            // format; if parsing fails the raw resource string is shown instead.
            formattedDate = DateUtils.formatDateTime(this, new SimpleDateFormat("dd.MM.yyyy").parse(getString(R.string.build_date)).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } catch (ParseException e) {
            formattedDate = getString(R.string.build_date);
        }
        return formattedDate;
    }

    class ParallaxScrollListener extends RecyclerView.OnScrollListener {
        public ParallaxScrollListener(final VerticalRecyclerView recyclerView) {
            // The offset is applied at once and again after the next layout, when the list has
            // measured its content; the layout listener removes itself so this happens only once.
            updateScrollOffset(recyclerView.getScrollOffset());
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateScrollOffset(recyclerView.getScrollOffset());
                }
            });
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateScrollOffset(((VerticalRecyclerView) recyclerView).getScrollOffset());
        }

        private void updateScrollOffset(int offset) {
            updateParallaxArea(offset);
            applyScrollProgress(offset);
        }

        private void applyScrollProgress(float offset) {
            // Progress is the offset divided by the header height, capped at 1: with a 200px
            // header, offset 50 gives 0.25 and offset 300 gives 1.
            float progress = Math.min(1f, offset / headerItem.getViewTypeAt(0));
            toolbar.setBackgroundAlpha(progress);
            toolbar.setTitleAlpha(progress);
            toolbarShadow.setAlpha(progress);
        }

        private void updateParallaxArea(int offset) {
            // The parallax area is null until the header view is created and again after it is
            // recycled.
            if (headerItem.getParallaxArea() != null) {
                headerItem.getParallaxArea().setScrollOffset(offset);
            }
        }
    }

    class AboutHeaderItem extends SingleViewAdapter {

        private VerticalParallaxHeaderView parallaxArea;

        /**
         * This pixel height is also what getViewTypeAt returns, and the scroll listener reads it
         * back as the fade distance.
         */
        private final int headerHeight = getResources().getDimensionPixelSize(R.dimen.about_header_height);

        private AboutHeaderItem() {}

        @Override
        protected View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.about_header, parent, false);
            parallaxArea = (VerticalParallaxHeaderView) view.findViewById(R.id.parallax_area);
            ((TextView) view.findViewById(R.id.version)).setText(getVersionText());
            ImageBackgroundLoader.create(AboutActivity.this, (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();
            return view;
        }

        @Override
        public int getViewTypeAt(int position) {
            return headerHeight;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Dropping the reference stops the scroll listener from driving a header view that has
            // been recycled.
            parallaxArea = null;
        }

        public VerticalParallaxHeaderView getParallaxArea() {
            return parallaxArea;
        }
    }

    class AcknowledgementsItem extends SingleViewAdapter {

        private final int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);

        private AcknowledgementsItem() {}

        @Override
        protected View createView(ViewGroup parent) {
            TextView item = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
            item.setText(R.string.acknowlegements);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The explicit intent is also limited to this app's package.
                    startActivity(new Intent(AboutActivity.this, AcknowledgementsActivity.class).setPackage(getPackageName()));
                }
            });
            return item;
        }

        @Override
        public int getViewTypeAt(int position) {
            // The row height in pixels is returned as the view type.
            return itemHeight;
        }
    }
}
