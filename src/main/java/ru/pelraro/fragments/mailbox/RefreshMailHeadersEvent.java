/*
 * Asks for a server refresh of one container's headers and, when the command completes, hands the
 * command to the receiver. It then reuses the base update to report the count and, on a real
 * change, the headers. access configures the refresh loader with the callback, this event as
 * complete listener, the request initiator and a limit of mLimit. Cancellation is decided by the
 * receiver.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.Command;
import unnamed.CommandResult;
import unnamed.HeadersEventSource;

@LogConfig(logTag = "RefreshMailHeadersEvent", logLevel = Level.V)
public class RefreshMailHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, RefreshMailHeadersEvent.RefreshReceiver<T>> {

	/**
	 * The receiver is both the headers host and the update listener; it also keeps the last
	 * command and says whether a cancel was asked for.
	 */
	public interface RefreshReceiver<T extends MailItem<?>> extends HeadersEvent.HeadersHost<T>, UpdateHeadersEvent.UpdateListener<T> {
		void setCommand(CommandResult<?, ?> cmd);
        boolean isCancelRequested();
	}

	private static final long serialVersionUID = 8115214941493548206L;
	/**
	 * Page size for this refresh, taken from the constructor's last argument.
	 */
	private final int mLimit;
	/**
	 * Number of mails already loaded, taken from mailsLoadCount.
	 */
	private final int mPosition;
    private final RequestInitiator requestInitiator;

	public RefreshMailHeadersEvent(HeadersEventSource<RefreshReceiver<T>> receiver, EntityManagerFactory<T, ID> factory, final int mailsLoadCount, ID containerId, RequestInitiator requestInitiator, int mCurrentLoadLimit) {
        super(receiver, factory, containerId);
        this.requestInitiator = requestInitiator;
        mLimit = mCurrentLoadLimit;
		mPosition = mailsLoadCount;
	}

    RequestInitiator getRequestInitiator() {
        return requestInitiator;
    }

    @Override
    public void access(AccessCallBackHolder callBack) throws AccessibilityException {
        // Registering this event as complete listener is what ties the finished refresh back to
        // this event.
        EntityManager.EntityLoader<Void, ?> loader = getFactory().create(getDataManager())
                .refresh(getContainerId()).
                        withAccessCallBack(callBack)
                .withCompleteListener(this)
                .withoutFolderResolveCheck(MailBoxFolder.FOLDER_ID_INBOX)
                .requestInitiator(getRequestInitiator())
                .limit(mLimit);
        loader.load();
    }

	@Override
	public void onComplete(HeadersEventSource<RefreshReceiver<T>> source, CommandResult cmd) {
		final RefreshReceiver<?> headersListener = source.getHeadersListener();
		headersListener.setCommand(cmd);
        // Headers are read from the cache up to position plus limit. For example, 40 already
        // loaded plus a limit of 20 reads up to 60, so the earlier pages stay in the adapter along
        // with the new one.
        updateOnAsyncComplete(cmd, source.getHeadersListener(), mPosition + mLimit);
	}

    @Override
    public boolean onCancelled() {
        RefreshReceiver receiver = getReceiver();
        return receiver == null || receiver.isCancelRequested();
    }
}
