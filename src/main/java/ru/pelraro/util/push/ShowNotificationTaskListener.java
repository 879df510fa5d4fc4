/*
 * Turns a shown new-mail push into a sync request for the push's account: the push rides in the
 * sync extras with the event type set to PUSH, on the account type and authority written below.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;

import unnamed.PushMessageBundleHelper;

/**
 * Hears of each new-mail push that {@link ShowNotificationTask} has shown, and hands it to the
 * prefetcher, which then loads the message's body.
 */
public class ShowNotificationTaskListener {

    public void onNewMailPush(NewMailPush push, Context context) {
        // A push for a login with no account in the account manager is dropped without a sync.
        if (PrefetcherStateListener.isAccountExistInAccountManager(context, push.getProfileId())) {
            Bundle data = new Bundle();
            PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, data);
            PushMessageBundleHelper.putPushMessage(data, push);
            CommonDataManager.from(context).requestSync(new Account(push.getProfileId(), "tormail.pelraro.ru"),
                    "tormail.mail.ru.content", data);
        }
    }
}
