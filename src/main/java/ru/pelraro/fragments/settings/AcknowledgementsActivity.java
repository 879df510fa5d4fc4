/*
 * Shows a scrolling acknowledgements screen built from one RecyclerView whose adapter holds four
 * child adapters: a header line, a list of acknowledgement links read from two array resources,
 * one row per component licence taken from the application, and a clickable ad-choices row.
 * Tapping a licence row opens LicenceInfoActivity with that row's index. Tapping the ad-choices
 * row opens a web page through CustomTabsLauncher. The licence adapter and the click listener are
 * inner classes because they use the activity's own context and startActivity.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.LicenceInfoActivity;
import ru.pelraro.util.LicenceInfo;

import tormail.mail.ru.R;

import unnamed.ClickableTextAdapter;
import unnamed.CompositeAdapter3;
import unnamed.CustomTabsLauncher;
import unnamed.FinishActivityClickListener;
import unnamed.LinkListAdapter;
import unnamed.SingleViewAdapter;
import unnamed.ViewTypeAdapter;

public class AcknowledgementsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acknowlegements);

        // The content view must be set first, since the list and the toolbar are both looked up by
        // id inside that layout.
        RecyclerView list = (RecyclerView) findViewById(R.id.acknowledgements_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(buildAdapter());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.acknowlegements);
        toolbar.setNavigationOnClickListener(new FinishActivityClickListener(this));
    }

    private RecyclerView.Adapter buildAdapter() {
        // The four child adapters are handed over in this order: header, acknowledgement links,
        // licences, then the ad-choices row.
        CompositeAdapter3 adapter = new CompositeAdapter3();
        adapter.addAdapter(new HeaderViewHolder());
        adapter.addAdapter(buildAcknowledgementsItem());
        adapter.addAdapter(new LicenceAdapter());
        adapter.addAdapter(buildAdChoicesItem());

        return adapter;
    }

    private ClickableTextAdapter buildAdChoicesItem() {
        // The label comes from a string resource, so it follows the device locale like the rest of
        // the screen.
        String label = getContext().getString(R.string.facebook_ad_choices_acknowlegement);
        return new ClickableTextAdapter(label, new FacebookAdChoicesListener());
    }

    private LinkListAdapter buildAcknowledgementsItem() {
        List<LinkListAdapter.LinkItem> acknowledgements = LinkListAdapter.fromResources(this, R.array.acknowledgements_keys, R.array.acknowledgements_values);
        return new LinkListAdapter(acknowledgements, R.layout.about_list_item, 0);
    }

    /**
     * Single-row header whose text is a formatted string, with the app-name string substituted as
     * its format argument.
     */
    static class HeaderViewHolder extends SingleViewAdapter {

        private HeaderViewHolder() {
        }

        @Override
        protected View createView(ViewGroup parent) {
            Context context = parent.getContext();
            // Inflated with attachToRoot false so the RecyclerView attaches the view itself, and
            // the root of the header layout must be a TextView or this cast fails.
            TextView labelView = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.acknowlegements_header, parent, false);
            labelView.setText(context.getString(R.string.acknowlegements_title, context.getString(R.string.acknowlegements_title_app_name)));
            return labelView;
        }

        @Override
        public int getViewTypeAt(int position) {
            return 0;
        }
    }

    class FacebookAdChoicesListener implements ClickableTextAdapter.OnItemClickListener {

        private FacebookAdChoicesListener() {
        }

        @Override
        public void onItemClick() {
            CustomTabsLauncher.openLink(AcknowledgementsActivity.this, "https://m.facebook.com/ads/ad_choices");
        }
    }

    /**
     * Lists one row per licence held by the application; it is not static so it can reach the
     * activity's getApplicationContext and startActivity.
     */
    class LicenceAdapter extends ViewTypeAdapter<RecyclerView.ViewHolder> {
        private final List<LicenceInfo> licences;

        private LicenceAdapter() {
            // The list is read once, when the adapter is built, and the cast requires the
            // application object to be a MailApplication.
            licences = ((MailApplication) getApplicationContext()).getComponentLicences();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLicenceViewHolder(parent, viewType);
        }

        public LicenceViewHolder createLicenceViewHolder(ViewGroup parent, int viewType) {
            // The root of about_list_item must be a TextView for this cast to succeed.
            TextView labelView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.about_list_item, parent, false);
            return new LicenceViewHolder(labelView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((LicenceViewHolder) viewHolder).bind(position);
        }

        @Override
        public int getItemCount() {
            // An empty licence list yields no rows, which leaves only the other sections on
            // screen.
            return licences.size();
        }

        @Override
        public int getViewTypeAt(int position) {
            return 0;
        }

        public class LicenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView labelView;
            /**
             * Updated on every bind, because RecyclerView reuses holders for other positions, so
             * onClick always uses the row currently shown.
             */
            private int position;

            public LicenceViewHolder(TextView labelView) {
                super(labelView);
                this.labelView = labelView;
                // The listener is registered once when the holder is created, and bind only
                // changes the position and the text.
                labelView.setOnClickListener(this);
            }

            public void bind(int position) {
                this.position = position;
                LicenceInfo licenceInfo = licences.get(position);
                labelView.setText(licenceInfo.getLibraryName());
            }

            @Override
            public void onClick(View v) {
                // The licence is passed by its index in the application's licence list
                Intent intent = new Intent(v.getContext(), LicenceInfoActivity.class);
                intent.putExtra("extra_licence_info", position);
                startActivity(intent);
            }
        }
    }
}
