/*
 * Reply variant that fills To and Cc with the original message's own To and Cc lists instead of
 * reply addresses, and is created with an empty content-type array.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.share.NewMailParameters;

public class ToCcMailFragment extends ReplyMailFragment {
    @Override
    protected String getToText() {
        return message.getTo();
    }

    @Override
    protected String getCcText() {
        return message.getCC();
    }

    public static ReplyMailFragment newInstance(NewMailParameters parameters)
    {
        ReplyMailFragment fragment = new ToCcMailFragment();
        fragment.setArguments(createArguments(parameters, new SelectMailContent.ContentType[0]));
        return fragment;
    }
}
