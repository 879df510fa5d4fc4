/*
 * Handles intents like MailIntentProcessor but returns MailToMyselfParameters, built from the
 * builder, the context and the current mailbox profile's login.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.MailToMyselfParameters;
import ru.pelraro.share.NewMailParameters;

public class MailToMyselfIntentProcessor extends MailIntentProcessor {

    private final Context context;

    public MailToMyselfIntentProcessor(Context context, NewMailParameters.Builder paramsFactory, IntentHandler fallbackHandler) {
        super(paramsFactory, fallbackHandler);
        this.context = context;
    }

    @Override
    protected NewMailParameters createParameters(NewMailParameters.Builder paramsFactory) {
        return new MailToMyselfParameters(paramsFactory, context, getLogin());
    }

    private String getLogin() {
        // The login is read at each createParameters call, so it reflects the mailbox context at
        // that moment.
        return CommonDataManager.from(context).getMailboxContext().getProfile().getLogin();
    }
}
