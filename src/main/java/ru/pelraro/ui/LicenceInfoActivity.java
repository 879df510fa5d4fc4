package ru.pelraro.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Shows the licence text of one component; the extra is its index in the application's licence
 * list, as AcknowledgementsActivity passes it.
 */
@LogConfig(logLevel = Level.D, logTag = "LicenceInfoActivity")
public class LicenceInfoActivity extends BaseMailActivity {

    public static final String EXTRA_LICENCE_INFO = "extra_licence_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<LicenceInfo> licences = ((MailApplication) getApplicationContext()).getComponentLicences();
        int position = getIntent().getIntExtra(EXTRA_LICENCE_INFO, -1);
        if (position < 0 || position >= licences.size()) {
            finish();
            return;
        }
        LicenceInfo licenceInfo = licences.get(position);
        setTitle(licenceInfo.getLibraryName());

        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(licenceInfo.getLicenceText());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
