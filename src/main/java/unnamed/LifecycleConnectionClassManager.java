package unnamed;

import android.app.Activity;
import android.content.Context;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.MailApplication;
import ru.pelraro.MailRuConnectionClassManager;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;

public class LifecycleConnectionClassManager extends MailRuConnectionClassManager implements ActivityLifecycleTracker.ForegroundListener {

    protected LifecycleConnectionClassManager(Context context, NetworkInfoProvider networkInfoProvider) {
        // Seeds the quality from the wrapper's current bandwidth value, subscribes to its later
        // changes, and resets on each return to foreground.
        super(context, networkInfoProvider);
        updateBandwidthQuality();
        registerForNetworkChanges();
        registerLifecycle();
    }

    /**
     * The cast requires the application context to be a MailApplication; any other type throws
     * ClassCastException at construction.
     */
    private void registerLifecycle() {
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().register(this);
    }

    private void updateBandwidthQuality() {
        setConnectionQuality(ConnectionClassManagerWrapper.getCurrentBandwidthQuality());
    }

    private void registerForNetworkChanges() {
        ConnectionClassManagerWrapper.register(new ConnectionQualityManager.ConnectionQualityListener() {
            @Override
            public void onQualityChanged(ConnectionQuality connectionClass) {
                LifecycleConnectionClassManager.this.setConnectionQuality(connectionClass);
            }
        });
    }

    @Override
    public void onBackground(Activity activity) {

    }

    @Override
    public void onForeground(Activity activity) {
        // Each return to foreground resets this manager.
        reset();
    }
}
