/*
 * Base compose screen. onCreate sets the layout and toolbar and, on first creation only, posts
 * AddWriteFragmentEvent to the accessor fragment. That event checks authorization and then adds
 * whatever createFragment returns, which subclasses override. onCreate also queues a SEND-location
 * interstitial and logs a view event. close() shows that interstitial when it is attached and
 * otherwise finishes directly.
 */
package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AccessorFragment;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.InterstitialsFragment;

@LogConfig(logLevel = Level.D, logTag = "WriteActivity")
public class WriteActivity extends AccessActivity implements InterstitialsFragment.InterstitialsHost, NewMailFragment.CloseCallback {

    /**
     * Both factories add the document flags, so on Lollipop and later each compose launch may open
     * in its own task.
     */
    public static Intent createIntent(Context context, Class<?> clazz) {
        Intent result = new Intent(context, clazz);
        addDocumentFlags(result);
        return result;
    }

    public static Intent createActionIntent(String action) {
        Intent result = new Intent(action);
        addDocumentFlags(result);
        return result;
    }

    // Opens the compose screen as a separate document task on Lollipop and later
    private static void addDocumentFlags(Intent result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
    }

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);
        setupToolbar();
        // After recreation the fragment manager restores the compose fragment, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            AccessorFragment accessor = getAccessorFragment();
            AddWriteFragmentEvent event = new AddWriteFragmentEvent(accessor);
            accessor.onAccessEvent(event);
        }
        InterstitialsFragment.showInterstitial(this, new SelectInterstitial.Params(Advertising.Location.SEND), false);
        Map<String, String> entities = new LinkedHashMap<>();
        // Records the isLaunchFromPush result as text.
        entities.put("PushReply", String.valueOf(isLaunchFromPush()));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("EditMessage_View", entities);
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The home button shows a cancel icon, and elevation 0 removes the toolbar shadow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
    }

    /**
     * Default is a plain NewMailFragment; subclasses return their own fragment and may throw
     * AccessibilityException.
     */
    protected NewMailFragment createFragment() throws AccessibilityException {
        return new NewMailFragment();
    }

    /**
     * Runs on the accessor fragment, so the compose fragment is added only after the authorization
     * check passes. A failed check throws before any transaction starts.
     */
    static class AddWriteFragmentEvent extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = 4707381100629329795L;

        protected AddWriteFragmentEvent(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().checkAuthAccessOrThrow();
            WriteActivity activity = (WriteActivity) getFragmentOrThrow().getActivity();
            // commitAllowingStateLoss lets the add go through even after state was saved.
            // executePendingTransactions then applies it at once, so the fragment is present
            // before onEventComplete.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, activity.createFragment(), "write_fragment").commitAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
            onEventComplete();
        }
    }

    @Override
    public void onBackPressed() {
        // Null when the fragment has not been added yet; in that case back leaves normally.
        NewMailFragment fragment = (NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // If the fragment has changes, the save-draft dialog is shown instead of
        // leaving.
        if (fragment != null && !fragment.isUnchanged()) {
            fragment.showSaveDraftDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // Every permission request from the compose fragment uses the external-storage request
        // code.
        requestAccessPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        finish();
    }

    @Override
    public void onViewReady() {
        finish();
    }

    @Override
    public void close() {
        // If the interstitial is added but tryShow returns false, or no interstitial is added, the
        // activity finishes at once. When tryShow succeeds, this method leaves the activity open.
        InterstitialsFragment interstitial = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        if (interstitial != null && interstitial.isAdded()) {
            if (!interstitial.tryShow()) {
                finish();
            }
        } else {
            finish();
        }
    }
}
