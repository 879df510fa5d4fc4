/*
 * Analytics mail edit controller that passes a wait-for-action dialog factory as its move-complete
 * dialog factory.
 */
package unnamed;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;

public class WaitDialogMailsEditController extends AnalyticsMailsEditController {

    public WaitDialogMailsEditController(MailsAbstractFragment fragment) {
        super(fragment, new WaitForActionDialogComplereFactory());
    }

}
