/*
 * Headless fragment that loads and shows an interstitial ad through the InterstitialState machine,
 * where each state's impl runs as soon as that state is set. onCreate starts LOADING_DATA, which
 * asks the ads manager for interstitial data and arms a one-second fail timer. The
 * SelectInterstitial result leads to LOADING_ADS, which moves through providers via their binders
 * until one loads (READY) or none are left (FAILED). READY moves to SHOWN once the host view is
 * ready and time remains, or when tryShow is called. RETURN gives control back to the host, and
 * failures reach it only when immediate loading was requested.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "InterstitialsFragment", logLevel = Level.D)
public class InterstitialsFragment extends Fragment implements RefreshRequestListener, SingleCompletionListener {

    private final static String EXTRA_START_TIME = "start_time";
    private final static String EXTRA_INTERSTITIAL_PARAMS = "interstitial_params";
    private final static String EXTRA_IMMEDIATELLY = "load_immediately";

    /**
     * Null until a SelectInterstitial response is applied. While it is null, no time is left.
     */
    @Nullable
    private Interstitial interstitial;
    /**
     * Binder for the current provider, replaced each time a provider is loaded. It is still null
     * if the fragment fails before any provider loads.
     */
    private InterstitialController binder;
    private InterstitialState state = InterstitialState.EMPTY;
    /**
     * Copied from the arguments in LOADING_DATA, so the timeout counts from newInstance, not from
     * onCreate.
     */
    private long startTime;
    /**
     * Set by onViewReady. When immediate loading was requested, READY goes on to show only after
     * this is true.
     */
    private boolean shown;
    /**
     * Assigned in onAttach only when the attaching context implements InterstitialsHost. RETURN
     * reports to it.
     */
    @NotNull
    private InterstitialsHost host;
    /**
     * Main-looper handler, so both timeout runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A provider that does not answer within its delay timeout is destroyed and treated as failed,
     * which moves on to the next provider.
     */
    private final Runnable adsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            getBinder().destroy();
            onAdsFailed();
        }
    };

	/**
	 * Overall deadline: one second for data loading, then the remaining interstitial time while
	 * ads load. When it fires, the fragment fails from whatever state it is in.
	 */
	private final Runnable failLoadTask = new Runnable() {
		@Override
		public void run() {
			transitionTo(InterstitialState.FAILED);
		}
	};

    @SuppressWarnings("UnusedDeclaration")
    public enum InterstitialState {
        EMPTY {
            @Override
            void impl(InterstitialsFragment state) {
            }
        },
        LOADING_DATA {
            @Override
            void impl(final InterstitialsFragment state) {
                state.startTime = state.getArguments().getLong(EXTRA_START_TIME);
                state.loadData();
            }
        },
        LOADING_ADS {
            @Override
            void impl(InterstitialsFragment state) {
                Interstitial interstitial = state.interstitial;
                if (interstitial == null) {
                    transitionTo(state, FAILED);
                } else {
                    // When moveToNext returns false the fragment fails. Otherwise the
                    // interstitial's current provider is loaded.
                    boolean added = interstitial.moveToNext();
                    if (added) {
                        state.loadAds(interstitial);
                    } else {
                        transitionTo(state, FAILED);
                    }
                }
            }
        },
        READY {
            @Override
            void impl(InterstitialsFragment state) {
                // Without immediate loading, READY waits for tryShow. With immediate loading but
                // the view not yet ready, it waits for onViewReady.
                boolean loadImmediately = state.getArguments().getBoolean(EXTRA_IMMEDIATELLY);
                if (loadImmediately && state.isShown()) {
                    // Example: a 5000 ms timeout with READY reached 6000 ms after start leaves
                    // -1000 ms, so the fragment fails instead of showing.
                    if (state.hasTimeLeft() && isActivityVisible(state.getActivity())) {
                        transitionTo(state, SHOWN);
                    } else {
                        transitionTo(state, FAILED);
                    }
                }
            }

            private boolean isActivityVisible(@Nullable Activity activity) {
                // A null activity counts as not visible. Otherwise the application's lifecycle
                // handler decides.
                return (activity != null) && ((MailApplication) activity.getApplication()).getLifecycleHandler().isVisibleActivity(activity);
            }
        },
        SHOWN {
            @Override
            void impl(InterstitialsFragment state) {
                InterstitialController binder = state.getBinder();
                binder.show();
            }
        },
        FAILED {
            @Override
            void impl(final InterstitialsFragment state) {
                // Pending timeouts are dropped, so neither brings the fragment back here to return
                // to the host a second time.
                state.cancelTasks();
                InterstitialController binder = state.getBinder();
                // The binder can be null here when failure happens before any provider was loaded.
                if (binder != null) {
                    binder.destroy();
                }
                boolean loadImmediately = state.getArguments().getBoolean(EXTRA_IMMEDIATELLY);
                // Without immediate loading, FAILED is final and the host is not called back.
                if (loadImmediately) {
                    transitionTo(state, RETURN);
                }
            }
        },
        RETURN {
            @Override
            void impl(InterstitialsFragment state) {
                state.host.onViewReady();
            }
        };

        abstract void impl(InterstitialsFragment state);
    }

    /**
     * The creation time stored here is the start of the interstitial's timeout.
     */
    @NotNull
    public static InterstitialsFragment newInstance(SelectInterstitial.Params params, boolean immediately) {
        InterstitialsFragment f = new InterstitialsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_INTERSTITIAL_PARAMS, params);
        bundle.putBoolean(EXTRA_IMMEDIATELLY, immediately);
        bundle.putLong(EXTRA_START_TIME, System.currentTimeMillis());
        f.setArguments(bundle);
        return f;
    }


    public static void showInterstitial(final BaseMailActivity activity, final SelectInterstitial.Params params, final boolean loadImmediately) {
        // build flavor check
        if ("tor".equals("partner_brand") && BaseSettingsActivity.isAdsEnabled(activity)) {
            // The fragment is added to the activity under the tag "INTERSTITIAL".
            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    InterstitialsFragment ads = InterstitialsFragment.newInstance(params, loadImmediately);
                    activity.addFragment(ads, "INTERSTITIAL");
                    return null;
                }
            };
            // The builder has no otherwise branch, so at other connection qualities nothing is
            // added.
            new AdLoadBuilder.Builder<Void>(activity)
                    .whenQuality(ConnectionQuality.GOOD, callable)
                    .build().execute();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts here. loadData needs getActivity(), which is available because onAttach
        // precedes onCreate.
        setState(InterstitialState.LOADING_DATA);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InterstitialsHost) {
            host = (InterstitialsHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending timers are dropped on detach, but the current state is kept.
        cancelTasks();
    }

    private void postTask(Runnable task, long delay) {
        // Removing first keeps at most one pending copy of a task, so posting it again restarts
        // its delay.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delay);
    }

    private void cancelTasks() {
        handler.removeCallbacks(adsTimeoutTask);
        handler.removeCallbacks(failLoadTask);
    }

    private void setState(@NotNull InterstitialState state) {
        // The state is set before impl runs, so a transition made inside impl wins. For example,
        // FAILED with immediate loading ends in RETURN.
        this.state = state;
        state.impl(this);
    }

    public boolean tryShow() {
        boolean shown;
        // Only READY can be shown this way. The return value tells whether showing started.
        if (state == InterstitialState.READY) {
            transitionTo(InterstitialState.SHOWN);
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    private void loadData() {
        SelectInterstitial.Params params = (SelectInterstitial.Params) getArguments().getSerializable(EXTRA_INTERSTITIAL_PARAMS);
        try {
            ((MailApplication) getActivity()
                    .getApplication())
                    .getDataManager()
                    .getAdsManager()
                    .refresh(params).withSingleCommandCompleteListener(this)
                    .withoutAuthorizedAccessCheck()
                    .withoutDataManagerCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
            // The one-second timer is armed once load() has been issued. If no result arrives in
            // time, the fragment fails.
            postTask(failLoadTask, 1000L);
        } catch (AccessibilityException e) {
            // An AccessibilityException is rethrown unchecked, so it is not recovered from here.
            throw new RuntimeException("Wtf ???", e);
        }
    }

    @Override
    public void onAdsLoaded() {
        // Both timers are cancelled because the ad is ready.
        cancelTasks();
        transitionTo(InterstitialState.READY);
    }

    @Override
    public void onAdsFailed() {
        // Only the per-provider timer is cleared. The overall deadline in failLoadTask keeps
        // running while the next provider is tried.
        handler.removeCallbacks(adsTimeoutTask);
        transitionTo(InterstitialState.LOADING_ADS);
    }

    @Override
    public void onRefreshRequested() {
        transitionTo(InterstitialState.RETURN);
    }

    @Override
    public <T> void onSingleComplete(CommandResult<?, T> command, T value) {
        // Other commands are ignored, as are results arriving after LOADING_DATA has ended, for
        // example after the fail timer fired.
        if (command instanceof SelectInterstitial) {
            AsyncDbHandler.CommonResponse<Interstitial, Integer> response = (AsyncDbHandler.CommonResponse<Interstitial, Integer>) value;
            if (state == InterstitialState.LOADING_DATA) {
                handleLoadResult(response);
            }
        }

    }

    private void handleLoadResult(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        // A failed data load goes straight to RETURN, bypassing FAILED and the immediate-loading
        // check.
        if (response.isFailed()) {
            cancelTasks();
            transitionTo(InterstitialState.RETURN);
        } else {
            applyResponse(response);
        }
    }

    private void applyResponse(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        interstitial = response.getItem();
        // Replaces the one-second timer with one set to the remaining time. Example: a 3000 ms
        // timeout and a result at 800 ms gives a timer at 2200 ms.
        if (hasTimeLeft()) {
            long timeLeft = getRemainingTime();
            postTask(failLoadTask, timeLeft);
            transitionTo(InterstitialState.LOADING_ADS);
        } else {
            cancelTasks();
            transitionTo(InterstitialState.RETURN);
        }
    }

    private void loadAds(@NotNull Interstitial interstitial) {
        AdsProvider current = interstitial.getCurrent();
        Context context = getContext();
        // A missing provider, a detached fragment (null context) or an expired deadline returns to
        // the host.
        if (current == null || context == null || !hasTimeLeft()) {
            cancelTasks();
            transitionTo(InterstitialState.RETURN);
        } else {
            binder = interstitial.getCurrent().getType().getBinderFactory()
                    .createInterstitialsBinder(getActivity(), interstitial, this);
            binder.load();
            // A non-positive delay timeout arms no per-provider timer, so only the binder
            // callbacks or the overall deadline end the attempt.
            if (current.getDelayTimeout() > 0) {
                postTask(adsTimeoutTask, current.getDelayTimeout());
            }
        }
    }

    private boolean hasTimeLeft() {
        long left = getRemainingTime();
        return left > 0L;
    }

    private long getRemainingTime() {
        // Zero when there is no interstitial, which hasTimeLeft reads as no time left.
        long result = 0L;
        if (interstitial == null) {
        } else {
            // a non-positive timeout means no time limit
            if (interstitial.getTimeout() <= 0L) {
                // Integer.MAX_VALUE milliseconds, about 24.8 days, acts as no limit for
                // hasTimeLeft and the fail timer.
                result = Integer.MAX_VALUE;
            } else {
                long now = System.currentTimeMillis();
                // The deadline is the start time plus the timeout, e.g. start 10000 with timeout
                // 4000 gives a deadline of 14000.
                long deadline = this.startTime + interstitial.getTimeout();
                result = deadline - now;
            }
        }
        return result;
    }

    /**
     * Static form used by the enum constants, whose bodies have no enclosing instance.
     */
    private static void transitionTo(InterstitialsFragment fragment, InterstitialState state) {
        fragment.setState(state);
    }

    private void transitionTo(InterstitialState state) {
        transitionTo(this, state);
    }

    private boolean isShown() {
        return shown;
    }

    private InterstitialController getBinder() {
        return binder;
    }

    /**
     * If already READY, this shows right away, without the time and visibility checks that READY
     * makes itself.
     */
    public void onViewReady() {
        shown = true;
        if (state == InterstitialState.READY) {
            setState(InterstitialState.SHOWN);
        }
    }

    public interface InterstitialsHost {
        void onViewReady();
    }
}
