/*
 * Turns new-mail pushes into sync requests for known accounts. A NewMailPush is handled only when
 * its profile exists both in the account manager and in the data manager's database. In that case
 * a Bundle is tagged with the PUSH event type and the push itself, and a sync is requested for an
 * Account named by the profile id. Other message types and unknown profiles are dropped without
 * any further action.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

import unnamed.PushMessageBundleHelper;

public class PrefetcherPushListener implements PushMessagesTransport.MessageListener {

    private Context mContext;

    public PrefetcherPushListener(Context context) {
        mContext = context;
    }

    private boolean isAccountExistInDataManager(String profileId, Context context) {
        return CommonDataManager.from(context).getAccountFromDB(profileId) != null;
    }

    @Override
    public void onCannotHandleReceivedMessage(Exception e) {

    }

    @Override
    public void onPushMessageReceived(PushMessage message) {
        if (message instanceof NewMailPush) {
            // Both lookups must succeed, so a profile removed from either store produces no sync
            // request.
            if (PrefetcherStateListener.isAccountExistInAccountManager(mContext, message.getProfileId())
                    && isAccountExistInDataManager(message.getProfileId(), mContext)) {
                Account account = new Account(message.getProfileId(), "tormail.pelraro.ru");
                Bundle data = new Bundle();
                PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, data);
                PushMessageBundleHelper.putPushMessage(data, message);
                CommonDataManager.from(mContext).requestSync(account, "tormail.mail.ru.content", data);
            }
        }
    }
}
