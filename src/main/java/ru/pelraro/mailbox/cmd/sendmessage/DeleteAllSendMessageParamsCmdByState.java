/*
 * Runs the shared delete-all flow for rows whose state column equals the given SendMessageState
 * value.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

public class DeleteAllSendMessageParamsCmdByState extends BaseDeleteAllSendMessageParamsCmd<SendMessageState>{

    public DeleteAllSendMessageParamsCmdByState(Context context, SendMessageState params) {
        super(context, params);
    }

    @Override
    protected String getColumnName() {
        return "state";
    }
}
