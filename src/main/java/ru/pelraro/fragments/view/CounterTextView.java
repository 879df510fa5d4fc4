/*
 * Counts down whole seconds and shows what remains as mm:ss, either alone or inserted into a
 * format string. startCountdown sets the count, shows it at once and posts tickRunnable.
 * tickRunnable runs on the view's message queue, takes one second off per run and posts itself
 * again until the count is zero; it then sets FINISHED and calls the listener. Saved state stores
 * the count with a wall-clock timestamp, so a restore subtracts the time that has passed and then
 * either resumes or finishes at once. Detaching from the window only removes pending ticks.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.util.Date;

import ru.pelraro.uikit.view.FontTextView;

import unnamed.QuickActionResources;

public class CounterTextView extends FontTextView {

    /**
     * Format string that receives the mm:ss text as its single argument; when null, the bare time
     * is shown.
     */
    private String counterFormat;
    private int remainingSeconds;
    private OnFinishListener finishListener;
    private Status status;
    /**
     * Trace for startCountdown(3): the screen shows 00:03, then runs at 1, 2 and 3 seconds show
     * 00:02, 00:01 and 00:00. The run at 4 seconds finds zero, stops posting itself and calls
     * onFinish.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (remainingSeconds > 0) {
                remainingSeconds--;
                updateText();
                scheduleTick();
            } else {
                status = Status.FINISHED;
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            }
        }
    };

    public CounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read before status is set, and status begins as PENDING.
        readAttributes(attrs);
        this.status = Status.PENDING;
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CounterTextView(Context context) {
        this(context, null);
    }

    /**
     * Only the string resource at index 0 of the styleable is read; if the attribute is missing
     * (-1), the current counterFormat is kept.
     */
    public void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    QuickActionResources.Styleable.CounterTextView);
            if (ta != null) {
                int counterStringId;
                counterStringId = ta.getResourceId(0, -1);
                if (counterStringId != -1) {
                    counterFormat = getContext().getString(counterStringId);
                }
                ta.recycle();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_bundle_parent", super.onSaveInstanceState());
        bundle.putInt("state_count", remainingSeconds);
        bundle.putString("state_counter_text", counterFormat);
        bundle.putSerializable("state_status", status);
        // The timestamp lets the restore deduct the time during which no ticks ran.
        bundle.putLong("state_time", new Date().getTime());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            remainingSeconds = bundle.getInt("state_count");
            counterFormat = bundle.getString("state_counter_text");
            status = (Status) bundle.getSerializable("state_status");
            long time = bundle.getLong("state_time");
            // Example: 90 seconds saved and 12.4 s elapsed gives round(12.4) = 12, so 78 remain. A
            // long gap makes the value negative, and resumeIfRunning handles that case.
            remainingSeconds -= Math.round((new Date().getTime() - time) / 1000F);
            resumeIfRunning();
            super.onRestoreInstanceState(bundle.getParcelable("state_bundle_parent"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelCountdown();
    }

    /**
     * Only a RUNNING status is acted on. If the time ran out while saved, the view jumps to 00:00
     * and FINISHED and calls the listener synchronously; otherwise it restarts with the seconds
     * left.
     */
    private void resumeIfRunning() {
        if (status == Status.RUNNING) {
            if (remainingSeconds <= 0) {
                remainingSeconds = 0;
                status = Status.FINISHED;
                updateText();
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            } else {
                startCountdown(remainingSeconds);
            }
        }
    }

    /**
     * The first decrement comes one second after this call, because updateText shows the starting
     * value immediately.
     */
    public void startCountdown(int seconds) {
        status = Status.RUNNING;
        remainingSeconds = seconds;
        updateText();
        scheduleTick();
    }

    /**
     * Leaves status and remainingSeconds unchanged, so a RUNNING status survives a detach and is
     * saved as such.
     */
    public void cancelCountdown() {
        removeCallbacks(tickRunnable);
    }

    private void scheduleTick() {
        postDelayed(tickRunnable, 1_000);
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setCounterFormat(String counterFormat) {
        this.counterFormat = counterFormat;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds, so "02:05"; with the format "Again in
     * %s" this becomes "Again in 02:05".
     */
    private void updateText() {
        int seconds = remainingSeconds % 60;
        int minutes = remainingSeconds / 60 % 60;
        String time = String.format("%02d:%02d", minutes, seconds);
        if (counterFormat != null) {
            setText(String.format(counterFormat, time));
        } else {
            setText(String.valueOf(time));
        }

    }

    /**
     * startCountdown sets RUNNING, and the countdown sets FINISHED once it reaches zero; a new
     * view starts as PENDING.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public interface OnFinishListener {

        void onFinish();
    }
}
