/*
 * Assembles the two intent dispatchers. Each gets its own Builder, which is also handed to every
 * handler, so whatever a handler sets lands in the object the dispatcher was built with. An
 * ErrorShareHandler is supplied at construction, separate from the registered list.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.share.NewMailParameters;

public class ShareHandlerFactory {
    public static IntentProcessor createChainDispatcher(Context context) {
        NewMailParameters.Builder params = new NewMailParameters.Builder();
        MailIntentProcessor dispatcher = new MailIntentProcessor(params, new ErrorShareHandler(params, context));
        registerHandlers(context, params, dispatcher);

        return dispatcher;
    }

    public static IntentProcessor createContextDispatcher(Context context) {
        NewMailParameters.Builder params = new NewMailParameters.Builder();
        MailToMyselfIntentProcessor dispatcher = new MailToMyselfIntentProcessor(context, params, new ErrorShareHandler(params, context));
        registerHandlers(context, params, dispatcher);

        return dispatcher;
    }

    /**
     * Both dispatchers get the same handlers in the same order; MailToMyselfIntentProcessor fits
     * this parameter as a MailIntentProcessor subtype.
     */
    private static void registerHandlers(Context context, NewMailParameters.Builder params, MailIntentProcessor dispatcher) {
        dispatcher.addHandler(new TextExtrasShareHandler(params, context));
        dispatcher.addHandler(new HtmlSendShareHandler(params, context));
        dispatcher.addHandler(new StreamShareHandler(params, context));
        dispatcher.addHandler(new ImageTextShareHandler(params, context));
        dispatcher.addHandler(new StreamOnlyShareHandler(params, context));
        dispatcher.addHandler(new CursorAttachHandler(params, context));
        dispatcher.addHandler(new PicasaAttachHandler(params, context));
        dispatcher.addHandler(new FileAttachHandler(params, context));
        dispatcher.addHandler(new MailtoShareHandler(params, context));
    }
}
