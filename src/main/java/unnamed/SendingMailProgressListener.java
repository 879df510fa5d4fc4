/*
 * Turns the upload progress of one outgoing message's attachments into "sending" notifications.
 * sendMessage posts the first sending notification, either now or after a one-second timer delay.
 * Only after that does onProgress, or updateProgress, publish progress; before then, progress is
 * stored but not shown. Updates are limited to one per second, except when the byte count reaches
 * the total. For new mail, the first shown update also removes the builder's cancel action. stop
 * blocks further initial sends and cancels the timer.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailapp.service.sendmessage.NotificationAction;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SendingMailProgressListener", logLevel = Level.D)
public class SendingMailProgressListener implements ProgressUpdateListener {
    private boolean startShown = false;
    private long lastNotifyTime;
    private final SendMessagePersistParamsImpl params;
    private NotificationCompat.Builder notificationBuilder;
    private AttachmentsUploader.UploadProgress progress;
    private Timer timer;
    private Context context;
    private SizeProvider sizeProvider;
    private final SendMessageCallbacks notificationSender;

    /**
     * sendNow only tries this lock, so while another thread holds it through lockSend the first
     * notification is dropped, not delayed; the thread holding the lock can still take it again
     * because the lock is reentrant.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    private volatile boolean sending = false;

    /**
     * Cleared by stop and checked before each first send, so a timer task that runs after stop
     * does nothing.
     */
    private volatile boolean enabled = true;

    SendingMailProgressListener(Context context, SendMessagePersistParamsImpl params, SendMessageCallbacks notificationSender) {
        this.context = context;
        this.params = params;
        this.notificationSender = notificationSender;
        // A non-daemon timer thread, ended when stop calls cancel.
        timer = new Timer(false);
        initNotification();
    }

    void setSizeProvider(SizeProvider sizeProvider) {
        this.sizeProvider = sizeProvider;
    }

    private void initNotification() {
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.addAction(NotificationAction.CANCEL_WITH_EDIT.create(context, SendMessageParams2.from(params), NotificationType.SENDING, 1111));
    }

    void lockSend() {
        sendLock.lock();
    }

    void unlockSend() {
        sendLock.unlock();
    }

    void stop() {
        enabled = false;
        timer.cancel();
    }

    void sendMessage(boolean timerDelay) {
        if (timerDelay) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendNow();
                }
            }, 1000);
        } else {
            sendNow();
        }
    }

    private void sendNow() {
        // tryLock is used instead of lock, so a send that finds the lock held is skipped rather
        // than waiting.
        if (enabled && sendLock.tryLock()) {
            try {
                final NotificationParams params = NotificationParams.builder()
                        .setDraft(this.params.getSendMessageReason() == SendMessageReason.DRAFT)
                        .build();
                notificationSender.updateNotification(this.params, NotificationType.SENDING, params);
                setSending(true);
            } finally {
                sendLock.unlock();
            }
        }
    }

    public void onProgress(AttachmentsUploader.UploadProgress progress) {
        this.progress = progress;
        updateNotification();
    }

    private void setSending(boolean sending) {
        this.sending = sending;
    }

    private void updateNotification() {
        // Nothing is published until sendNow has succeeded once, and progress stays null until the
        // first onProgress call.
        if (sending && progress != null) {
            final int total;
            if (progress.hasTotalBytes()) {
                total = (int) progress.getTotalBytes();
            } else {
                // Used only when the progress has no total of its own, so setSizeProvider must
                // have been called before then. Both values are cast to int, so byte counts above
                // Integer.MAX_VALUE wrap.
                total = (int) sizeProvider.getSize();
            }
            if (isStartNotificationDue()) {
                startNotification(total);
            }
            final long now = SystemClock.elapsedRealtime();
            // With the last publish at t=0, an update at 400 ms is dropped and one at 1200 ms is
            // shown. An update whose byte count equals the total is always shown, so the bar
            // reaches the end; right after startNotification this can publish the same values a
            // second time.
            if (now - lastNotifyTime >= 1000 || total == progress.getProgressBytes()) {
                lastNotifyTime = now;
                sendProgress((int) progress.getProgressBytes(), total);
            }
        }
    }

    private void startNotification(int total) {
        // mActions is the builder's action list, and clearing it removes the cancel action added
        // in initNotification from later notifications built with this builder.
        notificationBuilder.mActions.clear();
        startShown = true;
        sendProgress((int) progress.getProgressBytes(), total);
    }

    private boolean isStartNotificationDue() {
        // True only once, only for NEW_MAIL sends, and only while the upload is still running.
        return !startShown && !progress.isFinished() && params.getSendMessageReason() == SendMessageReason.NEW_MAIL;
    }

    @Override
    public void updateProgress(Object progress) {
        onProgress((AttachmentsUploader.UploadProgress) progress);
    }

    private void sendProgress(int rate, int total) {
        final NotificationParams notificationParams = NotificationParams.builder()
                .setMax(total)
                .setBuilder(notificationBuilder)
                .setProgress(rate)
                .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT)
                .build();
        notificationSender.updateNotification(params, NotificationType.SENDING, notificationParams);
    }
}
