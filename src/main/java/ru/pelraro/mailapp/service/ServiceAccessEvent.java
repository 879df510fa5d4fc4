/*
 * Base for the service's access events: onAttach sets a service reference and onDetach clears it.
 * The reference is transient, so a serialized event carries no service. onAccessed dispatches the
 * event through the service again, but only while it is attached.
 */
package ru.pelraro.mailapp.service;

import ru.pelraro.mailbox.content.AccessEvent;

public abstract class ServiceAccessEvent implements AccessEvent<MailServiceImpl> {
    private static final long serialVersionUID = 2240454277128901895L;

    /**
     * Null until onAttach and after onDetach; subclasses must check getService before use outside
     * access.
     */
    private transient MailServiceImpl service;


    @Override
    public void onAttach(MailServiceImpl context) {
        service = context;
    }

    @Override
    public void onDetach() {
        service = null;
    }

    public MailServiceImpl getService() {
        return service;
    }

    @Override
    public boolean onCancelled() {
        return false;
    }

    @Override
    public void onAccessDenied() {
        //do nothing
    }

    @Override
    public void onAccessed() {
        // Running again after access is granted requires an attached service; a detached event is
        // dropped.
        if(service != null) {
            service.dispatchEvent(this);
        }
    }
}
