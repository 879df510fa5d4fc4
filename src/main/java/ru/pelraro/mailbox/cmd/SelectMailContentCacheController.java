/*
 * Holds back the completion callbacks of successful mail-content selects instead of finishing them
 * at once. It keeps at most a configured number and finishes the oldest when the queue grows past
 * it. Failed or empty results go to the default controller.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.SettingsHelper;

public class SelectMailContentCacheController extends RequestArbitor.DefaultCacheController {
    private final Queue<RequestArbitor.RequestCallback> pendingResults = new LinkedList<RequestArbitor.RequestCallback>();

    @Override
    public void onCommandCompleted(CommandResult<?, ?> command, RequestArbitor.RequestCallback callback) {
        if (command instanceof  SelectMailContent) {
            final AsyncDbHandler.CommonResponse<MailMessageContent, Integer> result = ((SelectMailContent)command).getResult();

            if (CommandStatusUtils.statusOK(result) && result.getItem() != null) {
                enqueueResult(((SelectMailContent)command).getContext(), callback);
            } else {
                super.onCommandCompleted(command, callback);
            }
        } else {
            // Any other command type is rejected rather than passed to the default handling.
            throw new IllegalArgumentException(command + " should be instance of SelectMailContent");
        }
    }

    private void enqueueResult(Context context, RequestArbitor.RequestCallback callback) {
        // The lock covers both the add and the trim, so size checks see a consistent queue.
        synchronized (this) {
            pendingResults.add(callback);
            trimQueue(context);
        }
    }

    private void trimQueue(Context context) {
        int maxSize = SettingsHelper.getInstance(context).getCacheLimit();
        if (maxSize == 0) {
            // default limit when none is configured
            maxSize = 7;
        }
        // With the default of 7, adding an eighth callback polls and finishes the first; a
        // negative limit finishes every queued callback, the new one included.
        while (pendingResults.size() > maxSize) {
            final RequestArbitor.RequestCallback requestCallback = pendingResults.poll();
            requestCallback.onFinished();
        }
    }

}
