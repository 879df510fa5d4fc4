/*
 * Receives the chosen service's resources together with its position in the list.
 */
package unnamed;

import ru.pelraro.auth.EmailServiceResources;

/**
 * Told which mail service the user picked in the list of services.
 */
public interface ResourcesCallback {
    void onResultReceived(EmailServiceResources.MailServiceResources service, int position);
}
