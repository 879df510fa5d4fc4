/*
 * Orders mail messages by ascending date through getDate().compareTo. It is Serializable, so
 * collections that hold it can be serialized.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

class MailDateComparator implements Serializable, Comparator<MailMessage> {
    private static final long serialVersionUID = -7419784767770692539L;

    @Override
    public int compare(MailMessage mailMessage1, MailMessage mailMessage2) {
        return mailMessage1.getDate().compareTo(mailMessage2.getDate());
    }
}
