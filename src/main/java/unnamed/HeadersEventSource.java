/*
 * Fragment base class whose subclasses supply a headers listener of type T.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.HeadersEvent;

public abstract class HeadersEventSource<T extends HeadersEvent.HeadersHost<?>> extends UndoFragment {

	public abstract T getHeadersListener();

}
