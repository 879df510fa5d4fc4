/*
 * Keeps a logged-in IMAP store open between commands by holding back the callback of a successful
 * login instead of finishing it. The synchronized onCommandAdded and onCommandCompleted count the
 * commands running against the open session. While any run, logout is scheduled 50 minutes out
 * (50*60*1000 = 3,000,000 ms); after login, or once the count falls to zero, it is scheduled 30
 * seconds out. closeSession runs when the timer fires on its own handler thread, when a new login
 * arrives, or when a command reports a bad session. It finishes the held callbacks and resubmits
 * an ImapLogoutCommand if the store is still connected.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.os.Handler;
import android.os.HandlerThread;

import com.sun.mail.imap.IMAPStore;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;

@LogConfig(logTag = "ImapSessionCacheController")
public final class ImapSessionCacheController extends RequestArbitor.DefaultCacheController {

    @Nullable
    private RequestArbitor.RequestCallback sessionCallback;
    @Nullable
    private RequestArbitor.RequestCallback pendingCallback;
    @Nullable
    private IMAPStore sessionStore;
    private int activeRequests;
    private long lastActivityTime;
    private final Runnable logoutAction = new LogoutAction();
    private final Handler handler;

    public ImapSessionCacheController() {
        final HandlerThread handlerThread = new HandlerThread("ImapSessionCacheControllerThread", 1);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public synchronized void onCommandAdded(CommandResult<?, ?> command) {
        // A new login replaces any open session, so the old one is closed first.
        if (isLoginCommand(command)) {
            closeSessionIfOpen();
        } else if (isLogoutCommand(command)) {
            // logout commands leave the session untouched
        } else if (sessionCallback != null) {
            acquireSession();
        }
    }

    @Override
    public synchronized void onCommandCompleted(CommandResult<?, ?> command, RequestArbitor.RequestCallback callback) {
        if (isLoginCommand(command)) {
            final ImapLoginCommand loginCommand = (ImapLoginCommand) command;
            if (loginCommand.getResult() instanceof CommandStatus.OK) {
                // The callback is not finished here; it stays held as sessionCallback until the
                // session closes.
                openSession(callback, ((CommandStatus.OK<? extends IMAPStore>) loginCommand.getResult()).getData());
            } else {
                completeCallback(callback);
            }
        } else if (isLogoutCommand(command)) {
            passThrough(command, callback);
        } else if (sessionCallback != null) { // if we have session
            releaseSession();
            if (command.getResult() instanceof CommandStatus.BAD_SESSION) {
                handleBadSession(command, callback);
            } else if (command instanceof ImapPreSearchCommand && command.getResult() instanceof CommandStatus.OK) {
                replacePendingCallback(callback);
            } else {
                passThrough(command, callback);
            }
        } else { // pass if we don't have session
            passThrough(command, callback);
        }
    }

    public synchronized void onLogoutTimeout() {
        closeSession();
    }

    private void closeSessionIfOpen() {
        if (sessionCallback != null) {
            closeSession();
        }
    }

    private void openSession(RequestArbitor.RequestCallback callback, IMAPStore imapStore) {
        sessionCallback = callback;
        sessionStore = imapStore;
        scheduleLogout(30 * 1000);
    }

    private void completeCallback(RequestArbitor.RequestCallback callback) {
        callback.onFinished();
    }

    private void acquireSession() {
        extendSession();
    }

    private void replacePendingCallback(RequestArbitor.RequestCallback callback) {
        releasePendingCallback();
        pendingCallback = callback;
    }

    private void handleBadSession(CommandResult<?, ?> command, RequestArbitor.RequestCallback callback) {
        closeSession();
        callback.onFinished();
    }

    private void passThrough(CommandResult<?, ?> command, RequestArbitor.RequestCallback callback) {
        callback.onFinished();
    }

    /**
     * Resets the count and finishes the session callback. It queues a logout through that same
     * callback when the store is connected, then clears the session, releases the pending callback
     * and stops the timer.
     */
    private void closeSession() {
        if (sessionCallback != null) {
            activeRequests = 0;
            sessionCallback.onFinished();
            if (sessionStore != null && sessionStore.isConnected()) {
                sessionCallback.resubmit(new ImapLogoutCommand(sessionStore));
            }
            sessionCallback = null;
            sessionStore = null;
            releasePendingCallback();
            cancelLogoutTimer();
        }
    }

    private void releasePendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.onFinished();
            pendingCallback = null;
        }
    }

    private boolean isLoginCommand(CommandResult<?, ?> command) {
        return command instanceof ImapLoginCommand;
    }

    private boolean isLogoutCommand(CommandResult<?, ?> command) {
        return command instanceof ImapLogoutCommand;
    }

    private void extendSession() {
        activeRequests++;
        scheduleLogout(50 * 60 * 1000);
    }

    /**
     * Clamping at zero absorbs completions of commands that were added before the session existed
     * and so were never counted.
     */
    public void releaseSession() {
        activeRequests--;
        if (activeRequests <= 0) {
            activeRequests = 0;
            scheduleLogout(30 * 1000);
        }
    }

    private void cancelLogoutTimer() {
        handler.removeCallbacks(logoutAction);
    }

    /**
     * Removing the earlier posting first keeps at most one logout pending, and each call restarts
     * the countdown.
     */
    private void scheduleLogout(long timeoutMs) {
        cancelLogoutTimer();
        handler.postDelayed(logoutAction, timeoutMs);
        if (lastActivityTime > 0) {
        }
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Runs on the handler's thread and goes through the synchronized onLogoutTimeout, so it does
     * not interleave with the command callbacks.
     */
    class LogoutAction implements Runnable {
        @Override
        public void run() {
            onLogoutTimeout();
        }
    }
}
