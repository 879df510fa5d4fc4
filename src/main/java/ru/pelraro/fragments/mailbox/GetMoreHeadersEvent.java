/*
 * Loads the next page of message headers for one container. access builds a data manager from the
 * event's factory and asks it for headers after mPosition, capped at mLimit and tagged with the
 * request initiator, with this event as the completion listener. When the load ends, onComplete
 * hands the command result to the receiver and then updates it with the new end offset.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.HeadersEventSource;

@LogConfig(logTag = "GetMoreHeadersEvent", logLevel = Level.D)
public class GetMoreHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, GetMoreHeadersEvent.MoreHeadersReceiver<T>> {
    private static final long serialVersionUID = 3519445000481249981L;
    private final RequestInitiator requestInitiator;
    private final int mPosition;
    private final int mLimit;

    public GetMoreHeadersEvent(HeadersEventSource<MoreHeadersReceiver<T>> loaderSource, EntityManagerFactory<T, ID> modelFactory, int pos, ID id, RequestInitiator requestInitiator, int limit) {
        super(loaderSource, modelFactory, id);
        this.requestInitiator = requestInitiator;
        mPosition = pos;
        mLimit = limit;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        getFactory().create(getDataManager()).getMore(getContainerId(), mPosition).withAccessCallBack(holder).withCompleteListener(this).requestInitiator(requestInitiator).limit(mLimit).load();
    }

    @Override
    public void onComplete(HeadersEventSource<MoreHeadersReceiver<T>> eventSource, CommandResult commandResult) {
        MoreHeadersReceiver<T> receiver = eventSource.getHeadersListener();
        receiver.setResult(commandResult);
        // The new end offset is start plus page size; for example, position 40 with limit 20 gives
        // 60. The result is stored on the receiver before this update runs.
        updateOnAsyncComplete(commandResult, receiver, mPosition + mLimit);
    }

    public interface MoreHeadersReceiver<T extends MailItem<?>> extends HeadersEvent.HeadersHost<T>, UpdateHeadersEvent.HeadersLoadedListener<T> {

        void setResult(CommandResult result);
    }
}
