/*
 * Returns all mailbox profiles while at least one push filter action row is stored, and an empty
 * list otherwise. It reuses the parent's unfiltered profile load.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

public class GetProfileIfActionsUnsyncedCommand extends GetMailboxProfilesCommand {

    public GetProfileIfActionsUnsyncedCommand(Context context) {
        super(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // countOf counts all push filter action rows, so any single row is enough to trigger the
        // full profile load.
        if(getDao(PushFilterActionEntity.class).countOf() != 0) {
            return super.request(dao);
        } else {
            return new AsyncDbHandler.CommonResponse<>(Collections.<MailboxProfile>emptyList());
        }
    }
}
