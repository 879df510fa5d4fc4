/*
 * Shows at most one plate, a prompt row with close and two action buttons, in a RecyclerView.
 * refreshPlate rebuilds the list of candidates, picks the first one that both its show counter and
 * its checker allow, records a show and notifies the view. It runs on configuration updates,
 * through an observer the constructor registers, and on connection class changes. The click
 * handlers log an analytics event, then either move the plate to a child and rebind it, or execute
 * its action and dismiss it. The actionInProgress flag is set before the plus-one activity starts
 * and cleared when a result arrives; while it is set, onResume and the delayed hide leave the
 * plate alone.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.PlateBindDelegate;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "PlateAdapter")
public class PlateAdapter extends RecyclerView.Adapter implements BandwidthManager.Listener, BannerListeners.ConnectionQualityListener, BannerListeners.PlusOneListener, BannerListeners.ActivityLifecycleListener, PlateActionListener {

    private final FragmentActivity activity;
    private final Application application;
    private final CommonDataManager dataManager;
    private final ConfigurationManager configurationProvider;
    private final ConfigurationObserver configurationObserver;
    /**
     * Set to true by onPlusOneClick just before an external activity is launched, and cleared
     * first thing in onRequestResult. While it is true, hideIfIdle does not dismiss the plate.
     */
    private boolean actionInProgress = false;
    @NonNull
    private final ArrayList<Plate> plates = new ArrayList<>();
    @Nullable
    private Plate plate;

    /**
     * One shared instance, so each delayed hide posts the same runnable. It runs on the main
     * looper through postHideDelayed.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideIfIdle();
        }
    };

    @Analytics
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {
        PlateBindDelegate.PlateViewHolder holder = (PlateBindDelegate.PlateViewHolder) vh;
        if (plate != null) {
            plate.getBindDelegate().bindViewHolder(activity, holder, plate);
        }
        final Activity logActivity = getActivity();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        final PanelInfo panelInfo = new PanelInfo(currentPlate());
        // getLabel must run before isPlateMissing, because the missing flag is set only as a side
        // effect of getLabel.
        params.put("panelName", String.valueOf(panelInfo.getLabel("")));
        boolean plateMissing = panelInfo.isPlateMissing();
        params.put("viewCount", String.valueOf(getViewCount()));
        if (!((Object) logActivity instanceof DetachedContext) && !plateMissing) {
            AnalyticsLoggerProvider.getAnalyticsLogger(logActivity).logEvent("MessageListPanel_View", params);
        }
    }

    private Plate currentPlate() {
        return plate;
    }

    /**
     * Returns 0 when there is no plate; otherwise returns the show count from the plate's counter.
     * refreshPlate records a show before it notifies, so a bind that follows a refresh sees that
     * show already counted.
     */
    private int getViewCount() {
        if (plate == null) {
            return 0;
        }
        return plate.getCalculator(getApplication()).getCounter().getTimesShown();
    }

    @Override
    public int getItemViewType(int position) {
        // With no plate, this falls back to type 1, the type used for the generic holder that
        // onCreateViewHolder builds in that case.
        return plate != null ? plate.getBindDelegate().getViewType() : 1;
    }


    /**
     * Wraps a plate that may be null. For a null plate, getLabel returns an empty string and sets
     * plateMissing. A new instance is made for each event, so the flag never carries over between
     * events.
     */
    static class PanelInfo {
        private final Plate plate;
        private boolean plateMissing;

        PanelInfo(Plate plate) {
            this.plate = plate;
        }

        public String getLabel(String defaultValue) {
            if (plate == null) {
                plateMissing = true;
                return "";
            } else {
                return plate.getLabel();
            }
        }

        public boolean isPlateMissing() {
            return plateMissing;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A plate's delegate builds its own holder. Without a plate, the generic plate layout is
        // inflated, and its OK, cancel and close listeners all call back into this adapter.
        if (plate != null) {
            return plate.getBindDelegate().createViewHolder(parent, this);
        } else {
            return new PlateBindDelegate.PlateViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.plate, parent, false),
                    new PlateBindDelegate.OkClickListener(this),
                    new PlateBindDelegate.CancelClickListener(this),
                    new PlateBindDelegate.CloseClickListener(this));
        }
    }

    /**
     * Forwards every configuration update to refreshPlate. It holds a strong reference to the
     * adapter, so unregisterObserver should be called once the adapter is done, because the
     * constructor registered the observer.
     */
    public static class ConfigurationObserver implements ConfigurationManager.ConfigurationListener {
        private PlateAdapter adapter;

        public ConfigurationObserver(PlateAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onConfigurationUpdated(Configuration configuration) {
            adapter.refreshPlate();
        }

    }

    @Override
    public int getItemCount() {
        // There is one row when a plate is set and none otherwise.
        return plate != null ? 1 : 0;
    }

    public PlateAdapter(FragmentActivity activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        dataManager = CommonDataManager.from(activity);
        configurationProvider = Locator.from(activity).locate(ConfigurationManager.class);
        configurationObserver = createObserver();
        // Registration happens inside the constructor, so a configuration update can already reach
        // refreshPlate before the caller attaches the adapter.
        registerObserver();
    }

    @NonNull
    private ConfigurationObserver createObserver() {
        return new ConfigurationObserver(this);
    }

    public void registerObserver() {
        configurationProvider.addListener(configurationObserver);
    }

    public void unregisterObserver() {
        configurationProvider.removeListener(configurationObserver);
    }

    /**
     * Picks the first showable plate, or none when plates are disabled in settings. The show is
     * counted when there is a plate; the list is refreshed either way, as its row may have gone.
     */
    private void refreshPlate() {
        loadConfigurationIfEmpty();
        loadPlates();
        // The settings check comes first, so when plates are disabled no candidate is checked and
        // no show is recorded.
        plate = BaseSettingsActivity.arePlatesEnabled(activity) ? findShowablePlate() : null;
        if (plate != null) {
            PlateType.ShowLogicCalculator calculator = plate.getCalculator(getApplication());
            // A show is recorded on every refresh that finds a plate. Refreshes caused by a
            // configuration or connection change also count, even when the same plate stays on
            // screen.
            calculator.getCounter().recordShow();
        }
        // The view is notified even when plate is null, so a row left over from an earlier refresh
        // is removed.
        notifyDataSetChanged();
    }

    private void loadPlates() {
        // The two permission plates are added ahead of any configuration plates, so they win
        // whenever they pass. A null configuration still yields both permission plates, while
        // addConfigurationPlates adds nothing.
        plates.clear();
        Configuration configuration = configurationProvider.getConfiguration();
        plates.add(Plate.createExternalStoragePermissionPlate(configuration));
        plates.add(Plate.createContactsPermissionPlate(configuration));
        addConfigurationPlates(configuration);
    }

    private void addConfigurationPlates(Configuration configuration) {
        if (configuration != null) {
            plates.addAll(configuration.getPlates());
        }
    }

    @Nullable
    private Plate findShowablePlate() {
        // Both tests run for every candidate until one passes. For example, if the storage
        // permission plate's counter allows a show but its checker refuses it, the loop moves on
        // to the contacts plate. It returns null when no candidate passes both tests.
        for (Plate plate : plates) {
            PlateType.ShowLogicCalculator calculator = plate.getCalculator(getApplication());
            ShowCounter counter = calculator.getCounter();
            PlateShownChecker checker = calculator.getChecker();
            boolean shouldShow = counter.shouldShow();
            boolean isPlateAllowed = checker.isPlateShown(getActivity(), plate);
            if (shouldShow && isPlateAllowed) {
                return plate;
            }
        }
        return null;
    }

    private void loadConfigurationIfEmpty() {
        if (plates.isEmpty()) {
            configurationProvider.getConfiguration();
        }
    }

    /**
     * Replaces the plate directly and notifies the view without recording a show. Passing null
     * empties the list.
     */
    public void setPlate(@Nullable Plate plate) {
        this.plate = plate;
        notifyDataSetChanged();
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void saveInstanceState(Bundle state) {
        // Only plates whose delegate is persistable are saved. The plate is stored as a
        // Serializable under the key, and then it adds its own extra state to the same Bundle.
        if (plate != null && plate.getBindDelegate().isPersistable()) {
            state.putSerializable("extra_threads_plate_state_v2", plate);
            plate.onSaveInstantState(state);
        }
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        // This runs only when the key is present, in which case the restored plate replaces
        // whatever is currently set.
        if (state.containsKey("extra_threads_plate_state_v2")) {
            plate = (Plate) state.getSerializable("extra_threads_plate_state_v2");
            assert (plate != null);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Coming back to the screen removes the plate, unless a plus-one action is still waiting
        // for its result.
        hideIfIdle();
    }

    private void hideIfIdle() {
        if (!isActionInProgress()) dismissPlate();
    }

    /**
     * A new main-looper Handler is created on each call. Posting twice queues two runs, which is
     * harmless because dismissPlate does nothing once plate is null.
     */
    private void postHideDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(hideRunnable, 2000);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // The flag is cleared first, so that the hide posted below can dismiss the plate. Request
        // codes other than the two handled here only clear the flag.
        onToggled(false);
        boolean success = resultCode == Activity.RESULT_OK;
        // The Facebook like result is forwarded to the router and stored, and the hide is
        // scheduled whether or not the like succeeded.
        if (requestCode == RequestCode.FACEBOOK_LIKE) {
            ActivityResultRouter.getInstance().onActivityResult(requestCode.id(), resultCode, data);
            BaseSettingsActivity.setFacebookLikeResult(getApplication(), success);
            postHideDelayed();
        } else if (requestCode == RequestCode.PLUS_ONE) {
            BaseSettingsActivity.setPlusOneResult(getActivity(), success);
            // On a failed plus-one the plate stays on screen. On success its counter's limit is
            // exhausted, so the check in findShowablePlate stops the plate from coming back, and a
            // hide is scheduled.
            if (plate != null && success) {
                ShowCounter counter = plate.getCalculator(getApplication()).getCounter();
                counter.exhaustLimit();
                postHideDelayed();
            }
        }
    }

    @Override
    public void onToggled(boolean isEnabled) {
        actionInProgress = isEnabled;
    }

    public boolean isActionInProgress() {
        return actionInProgress;
    }

    @Override
    public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
        // The base checker requires GOOD or EXCELLENT quality, so a change in the connection class
        // can make a plate appear or disappear.
        refreshPlate();
    }

    @Analytics
    @Override
    public void onCloseClick() {
        final Activity activity = getActivity();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        final PanelInfo panelInfo = new PanelInfo(currentPlate());
        params.put("panelName", String.valueOf(panelInfo.getLabel("")));
        boolean plateMissing = panelInfo.isPlateMissing();
        params.put("viewCount", String.valueOf(getViewCount()));
        if (!((Object) activity instanceof DetachedContext) && !plateMissing) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("MessageListPanel_Skip_Action", params);
        }
        if (plate != null) {
            plate.close(getActivity(), plate);
            dismissPlate();
        }
    }

    @Analytics
    @Override
    public void onAction1Click() {
        final Activity activity = getActivity();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        final PanelInfo panelInfo = new PanelInfo(currentPlate());
        params.put("panelName", String.valueOf(panelInfo.getLabel("")));
        boolean plateMissing = panelInfo.isPlateMissing();
        params.put("viewCount", String.valueOf(getViewCount()));
        if (!((Object) activity instanceof DetachedContext) && !plateMissing) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("MessageListPanel_action1_Action", params);
        }
        if (plate != null && plate.moveToLeftChild()) {
            notifyDataSetChanged();
        } else if (plate != null) {
            plate.executeLeft(getActivity(), plate);
            dismissPlate();
        }
    }

    @Analytics
    @Override
    public void onAction2Click() {
        final Activity activity = getActivity();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        final PanelInfo panelInfo = new PanelInfo(currentPlate());
        params.put("panelName", String.valueOf(panelInfo.getLabel("")));
        boolean plateMissing = panelInfo.isPlateMissing();
        params.put("viewCount", String.valueOf(getViewCount()));
        if (!((Object) activity instanceof DetachedContext) && !plateMissing) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("MessageListPanel_action2_Action", params);
        }
        if (plate != null && plate.moveToRightChild()) {
            notifyDataSetChanged();
        } else if (plate != null) {
            plate.executeRight(getActivity(), plate);
            dismissPlate();
        }
    }

    @Override
    public void onPlusOneClick(@Nullable Intent intent) {
        if (intent != null) {
            onToggled(true);
            onPlusOneClickImpl(intent);
        } else {
            onCloseClick();
        }
    }

    @Analytics
    private void onPlusOneClickImpl(Intent intent) {
        final Activity activity = getActivity();
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The panel name here is fixed and no view count is sent. Unlike the other events, this
        // one is logged even when there is no plate.
        params.put("panelName", String.valueOf("gplus_app"));
        if (!((Object) activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("MessageListPanel_Plus_Action", params);
        }
        // The request code PLUS_ONE is the one that onRequestResult handles for this flow.
        this.activity.startActivityForResult(intent, RequestCode.PLUS_ONE.id());
    }

    /**
     * Notifies the view only when a plate was actually removed.
     */
    public void dismissPlate() {
        if (plate != null) {
            setPlate(null);
        }
    }
}
