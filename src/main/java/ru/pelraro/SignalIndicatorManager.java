/*
 * Keeps one SignalIndicatorListener per SignalIndicatorNotifier and attaches or detaches all of
 * them together. setEnabled resolves each notifier's BandwidthManager class through Locator and
 * adds or removes the stored listener. All access to the map happens while holding the instance
 * monitor, so registration and toggling do not interleave.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import unnamed.BandwidthManager;
import unnamed.LifecycleConnectionClassManager;
import unnamed.NetworkConnectionClassManager;
import unnamed.NtpConnectionClassManager;
import unnamed.SignalIndicatorListener;

public class SignalIndicatorManager {

    /**
     * The map is keyed by notifier, so registering a second listener for the same notifier
     * replaces the first.
     */
    private final Map<SignalIndicatorNotifier, SignalIndicatorListener> notifierListeners;
    private final Context context;

    public SignalIndicatorManager(Context context) {
        this.context = context;
        notifierListeners = new HashMap<>();
    }

    public void registerListener(SignalIndicatorNotifier notifier, SignalIndicatorListener listener) {
        synchronized (this) {
            // This only stores the pair. A listener registered after setEnabled(true) is not
            // attached until setEnabled(true) is called again.
            notifierListeners.put(notifier, listener);
        }
    }

    public void setEnabled(boolean toEnable) {
        synchronized (this) {
            // Only registered notifiers are visited; with an empty map the call does nothing.
            for (SignalIndicatorNotifier notifier : notifierListeners.keySet()) {
                BandwidthManager bandWidthManager = Locator.from(context).locate(notifier.getManagerClass());
                if (toEnable) {
                    bandWidthManager.addListener(notifierListeners.get(notifier));
                } else {
                    bandWidthManager.removeListener(notifierListeners.get(notifier));
                    // Disabling resets the listener after detaching it, so a later enable starts
                    // it from its reset state.
                    notifierListeners.get(notifier).reset();
                }
            }
        }
    }

    public static boolean isTestBuild() {
        return "release".equals("alpha") ||
                "release".equals("branchAlpha") ||
                "release".equals("debug");
    }


    public enum SignalIndicatorNotifier {
        FACEBOOK(101, "Facebook signal indicator", LifecycleConnectionClassManager.class),
        HARDWARE(102, "Hardware signale indicator", NetworkConnectionClassManager.class),
        NTP(103, "NTP signal indicator", NtpConnectionClassManager.class),
        /**
         * COMPOSITE maps to the base BandwidthManager class itself, so Locator resolves whatever
         * is registered under that type.
         */
        COMPOSITE(104, "Composite signal indicator", BandwidthManager.class);

        int id;
        String title;
        Class<? extends BandwidthManager> clazz;

        SignalIndicatorNotifier(int id, String title, Class<? extends BandwidthManager> clazz) {
            this.id = id;
            this.title = title;
            this.clazz = clazz;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class<? extends BandwidthManager> getManagerClass() {
            return clazz;
        }
    }
}
