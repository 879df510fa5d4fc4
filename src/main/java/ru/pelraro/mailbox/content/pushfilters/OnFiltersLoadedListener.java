/*
 * Receives the result of a load command and passes either the loaded FilterAccessor or a failure
 * to a subscriber. The subscriber is held only weakly, so after it is collected or after
 * unsubscribe, the result is silently dropped.
 */
package ru.pelraro.mailbox.content.pushfilters;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.content.AsyncDbHandler;

import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;

public class OnFiltersLoadedListener implements CommandCompleteCallback {

    private final WeakReference<Subscriber> mSubscriberRef;

    public OnFiltersLoadedListener(Subscriber subscriber) {
        mSubscriberRef = new WeakReference<Subscriber>(subscriber);
    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {
        // Takes a strong reference once, so the subscriber cannot disappear between the null check
        // and the call.
        Subscriber subscriber = mSubscriberRef.get();
        if (subscriber != null) {
            // On a good status, the result is taken to be a CommonResponse whose payload is a
            // FilterAccessor.
            if (CommandStatusUtils.statusOK(commandResult.getResult())) {
                subscriber.onFiltersLoaded((FilterAccessor) ((AsyncDbHandler.CommonResponse) commandResult.getResult()).getObj());
            } else {
                subscriber.onFiltersLoadingFailed();
            }
        }
    }

    public void unsubscribe() {
        mSubscriberRef.clear();
    }

    public interface Subscriber {

        void onFiltersLoaded(FilterAccessor filter);

        void onFiltersLoadingFailed();
    }
}
