/*
 * Shows a 30-second lockout after too many PIN attempts: input is locked, the seconds left are
 * shown, a logout link is offered, and when the count ends the fragment records state 2 and
 * switches to the fragment from PinErrorFragments. Timer state lives in the SharedPreferences file
 * named by getPrefsName: 0 starts a fresh count, 1 means a count was paused with its remaining
 * seconds and an elapsedRealtime stop time saved. onPause saves these, and onResume recomputes the
 * seconds left, so time spent away still counts. Static helpers let other code ask whether the
 * timer is running or reset it.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tormail.mail.ru.R;

import unnamed.BasePinFragment;
import unnamed.PinErrorFragments;

public class ValidatePinOverflowErrorFragment extends BasePinFragment {

    private TextView errorView;

    private final Handler handler = new Handler();
    /**
     * The handler posts to the looper of the thread that creates the fragment, so ticks run there
     * and can touch the views.
     */
    private final Runnable countDownRunnable = new CountDownRunnable();

    /**
     * Seconds still to show; each tick lowers it by one.
     */
    private long countDown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pin_validation_overflow_fragment, container, false);
        errorView = (TextView) root.findViewById(R.id.error);
        // Input stays locked for as long as this fragment is shown; nothing in this class unlocks
        // it.
        getPinCallback().setInputLocked(true);
        setupLogoutLink(root);
        return root;
    }

    private void setupLogoutLink(View root) {
        TextView link = (TextView) root.findViewById(R.id.logout_link);
        String text = getString(R.string.error_pin_enter_overflow_link);
        SpannableString underlinedText = new SpannableString(text);
        underlinedText.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        link.setText(underlinedText);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPinCallback().logout();
            }
        });
    }

    private void scheduleTick() {
        handler.postDelayed(countDownRunnable, 1000);
    }

    private void cancelTick() {
        handler.removeCallbacks(countDownRunnable);
    }

    /**
     * Each tick shows the value, schedules the next one a second later, then lowers it. Starting
     * from 30, the screen shows 30 down to 1, and the tick after showing 1 finds 0 and hands off,
     * so the lockout lasts about 30 seconds.
     */
    private void tick() {
        if (countDown > 0) {
            showRemaining(countDown);
            scheduleTick();
            countDown--;
        } else {
            handleOverflow();
        }
    }

    public static void setTimerState(Context context, String prefsName, int state) {
        writeTimerState(getTimerPrefs(context, prefsName), state);
    }

    private static void writeTimerState(SharedPreferences prefs, int state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_pin_enter_timer_state", state);
        editor.apply();
    }

    public static boolean isTimerRunning(Context context, String prefsName) {
        SharedPreferences prefs = getTimerPrefs(context, prefsName);
        // The state defaults to 0 if never written, so a fresh file reports no running timer.
        return prefs.getInt("pref_pin_enter_timer_state", 0) == 1
                && getRemainingSeconds(prefs) > 0;
    }

    private static long getRemainingSeconds(SharedPreferences prefs) {
        return calculateRemaining(prefs.getLong("pref_count_down", 30L),
                prefs.getLong("pref_stop_timer_time", 0L),
                SystemClock.elapsedRealtime());
    }

    /**
     * Example: a count of 30, a stop time of 100000 and now 112500 give 12 whole seconds elapsed
     * through integer division, so 18 remain. With a stop time of 200000 and now 112500, the full
     * 30 seconds count as passed and 0 remains. Results below zero are clamped to 0.
     */
    static long calculateRemaining(long countDown, final long previous, long current) {
        long last = previous;
        // a stop time later than now means elapsed time was reset; count 30 seconds as passed
        if (previous > current) {
            last = current - 30000L;
        }
        long remaining = countDown - (current - last) / 1000L;
        return remaining <= 0 ? 0 : remaining;
    }

    private void saveCountDown(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_count_down", countDown);
        // elapsedRealtime ignores wall-clock changes but restarts at boot, which is the case
        // calculateRemaining treats as a stop time later than now.
        editor.putLong("pref_stop_timer_time", SystemClock.elapsedRealtime());
        editor.apply();
    }

    private static SharedPreferences getTimerPrefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getTimerPrefs(getActivity(), getPrefsName());
        int state = prefs.getInt("pref_pin_enter_timer_state", 0);
        // Any other state leaves countDown as it is; a new instance holds 0, so tick goes straight
        // to handleOverflow.
        if (state == 0) {
            countDown = 30L;
        } else if (state == 1) {
            countDown = getRemainingSeconds(prefs);
        }
        // Ticking at once updates the text immediately instead of a second later.
        tick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending tick is removed before saving, so no count runs while paused.
        cancelTick();
        writeTimerState(getTimerPrefs(getActivity(), getPrefsName()), 1);
        saveCountDown(getTimerPrefs(getActivity(), getPrefsName()));
    }

    private void handleOverflow() {
        writeTimerState(getTimerPrefs(getActivity(), getPrefsName()), 2);
        switchFragment(PinErrorFragments.create(getActivity()));
    }

    private void showRemaining(long remaining) {
        String text = getString(R.string.error_pin_enter_overflow, String.valueOf(remaining));
        errorView.setText(text);
    }

    @Override
    public void onPinEntered(PinCode pinCode) {
        //do nothing
    }

    public static BasePinFragment newInstance() {
        return new ValidatePinOverflowErrorFragment();
    }

    public static void resetTimer(Context context, String prefsName) {
        // State 0 makes the next onResume start again from 30 seconds.
        ValidatePinOverflowErrorFragment.setTimerState(context, prefsName, 0);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        //do nothing
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_OVERFLOW_FRAGMENT";
    }

    /**
     * An inner class, so run can call the fragment's own tick.
     */
    class CountDownRunnable implements Runnable {
        @Override
        public void run() {
            tick();
        }
    }
}
