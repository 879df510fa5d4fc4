/*
 * Events that drive the prefetcher: navigation and refresh actions, manual sync, cancel and
 * logout, completion of a prefetch run, and changes in network, battery and connection quality.
 * They also cover opened threads and mails, mails shown on screen, and pushes. The navigation
 * signals here carry no mode, while the state handlers for the same events also take a
 * StateContainer.Mode, so an implementation must supply one.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.push.NewMailPush;

public interface PrefetchSignals {
    public void onProfileChanged(MailboxContext mailboxContext);
    public void onFolderChanged(MailboxContext mailboxContext, long folderId);
    public void onPullToRefresh(MailboxContext mailboxContext);
    public void onManualSync(MailboxContext mailboxContext);
    public void onCancel(MailboxContext mailboxContext);
    public void onLogout(MailboxContext mailboxContext);
    public void onPrefetchComplete(MailboxContext mailboxContext);
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState state);
    public void onBatteryStateChanged(BatteryStateReceiver.BatteryState state);
    public void onConnectionQualityChanged(ConnectionQuality quality);
    public void onThreadOpened(MailboxContext mailboxContext, String openedThreadId);
    public void onMailOpened(MailboxContext mailboxContext, String openedMailId);
    public void onMessagesOnScreen(MailboxContext mailboxContext, List<String> mailIds);
    public void onPush(MailboxContext mailboxContext, NewMailPush push);
}
