/*
 * Runs the shared delete-all flow for rows whose account column equals the given login string.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

public class DeleteAllSendMessageParamsCmdByLogin extends BaseDeleteAllSendMessageParamsCmd<String> {

    public DeleteAllSendMessageParamsCmdByLogin(Context context, String login) {
        super(context, login);
    }

    @Override
    protected String getColumnName() {
        return "account";
    }
}
