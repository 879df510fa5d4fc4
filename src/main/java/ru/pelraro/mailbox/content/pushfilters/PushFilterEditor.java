/*
 * Changes the stored state of push filters through database commands sent to the shared data
 * manager. After a command completes, the editor posts a change for the affected row, which lets
 * observers reload, and sends the settings for all accounts.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterItemDbCommand;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.SettingsUtil;

import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;

public class PushFilterEditor extends ActionBuilderImpl<PushFilterEditor> {

    public PushFilterEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    /**
     * Submits an item mark command and, on completion, posts a change for the item's row and sends
     * settings for all accounts.
     */
    public void mark(final PushFilter pushFilter, boolean isTurnedOn) {
        MarkPushFilterItemDbCommand command = new MarkPushFilterItemDbCommand(getContext(), new MarkPushFilterDbCommand.MarkParams(pushFilter, isTurnedOn));
        final CommonDataManager dataManager = getDataManager();
        dataManager.submitRequest(command, new CommandCompleteCallback() {
            // Runs whatever the command result is, so the change notice and the settings send go
            // out on failure as well.
            @Override
            public void onCommandComplete(CommandResult commandResult) {
                dataManager.postResourceChanged(PushFilterEntity.CONTENT_URI.buildUpon().appendPath(PushFilterEntity.TABLE_NAME).appendEncodedPath(pushFilter.getId().toString()).build());
                SettingsUtil.sendSettingsAllAccounts(PushFilterEditor.this.getContext());
            }
        });
    }

    public void markGroup(PushFilter pushFilter, boolean turnOnFilter) {
        final Long id = pushFilter.getId();
        // Group filters with a negative id are skipped with no command and no callback, as -1
        // marks an unsaved entry.
        if (id >= 0L) {
            MarkGroupPushFilterDbCommand command = new MarkGroupPushFilterDbCommand(getContext(), new MarkPushFilterDbCommand.MarkParams(pushFilter, turnOnFilter));
            final CommonDataManager dataManager = getDataManager();
            dataManager.submitRequest(command, new CommandCompleteCallback() {
                @Override
                public void onCommandComplete(CommandResult commandResult) {
                    // The id was captured before submitting, so the URI refers to the group that
                    // was marked.
                    dataManager.postResourceChanged(PushGroupFilterEntity.CONTENT_URI.buildUpon().appendPath("push_filter_group").appendEncodedPath(id.toString()).build());
                    SettingsUtil.sendSettingsAllAccounts(PushFilterEditor.this.getContext());
                }
            });
        }
    }

    /**
     * Returns a fresh default accessor, with every type empty and every group off, rather than
     * stored data.
     */
    public FilterAccessor getAccessor() {
        return new FilterAccessor();
    }
}
