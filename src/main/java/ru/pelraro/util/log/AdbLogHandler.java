/*
 * Forwards each log call straight to android.util.Log under a fixed tag and drops calls below a
 * minimum level. The check is mLevel <= the call's Level value. With mLevel 3 (Level.I), v and d
 * calls are dropped while i, w and e are logged; 0 lets everything through and 6 drops everything.
 * Nothing is buffered, so commitBlocking has no work to do.
 */
package ru.pelraro.util.log;

public class AdbLogHandler implements LogHandler {

    private final String mName;
    /**
     * A raw Level value rather than a Level constant, compared against getValue of each call's
     * level.
     */
    private final int mLevel;

    public AdbLogHandler(int level, String name) {
        mLevel = level;
        mName = name;
    }

    @Override
    public void v(String message) {
        if (mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, message);
        }
    }

    @Override
    public void v(String message, Throwable throwable) {
        if (mLevel <= Level.V.getValue()) {
            android.util.Log.v(mName, message, throwable);
        }
    }

    @Override
    public void i(String message) {
        if (mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, message);
        }
    }

    @Override
    public void i(String message, Throwable throwable) {
        if (mLevel <= Level.I.getValue()) {
            android.util.Log.i(mName, message, throwable);
        }
    }

    @Override
    public void d(String message) {
        if (mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, message);
        }
    }

    @Override
    public void d(String message, Throwable throwable) {
        if (mLevel <= Level.D.getValue()) {
            android.util.Log.d(mName, message, throwable);
        }
    }

    @Override
    public void w(String message) {
        if (mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, message);
        }
    }

    @Override
    public void w(String message, Throwable throwable) {
        if (mLevel <= Level.W.getValue()) {
            android.util.Log.w(mName, message, throwable);
        }
    }

    @Override
    public void e(String message) {
        if (mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, message);
        }
    }

    @Override
    public void e(String message, Throwable throwable) {
        if (mLevel <= Level.E.getValue()) {
            android.util.Log.e(mName, message, throwable);
        }
    }

    @Override
    public void commitBlocking() {
        // do nothing
    }
}
