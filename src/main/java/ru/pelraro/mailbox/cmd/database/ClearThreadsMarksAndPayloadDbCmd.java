/*
 * Does the same mark-clearing update as its parent and, in the same UPDATE statement, also sets
 * changes_payload to an empty string on the same rows.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ClearThreadsMarksAndPayloadDbCmd extends ClearThreadsMarksDbCmd {
    public ClearThreadsMarksAndPayloadDbCmd(Context context, ThreadsMarksParams params) {
        super(context, params);
    }

    @Override
    protected UpdateBuilder<MailThreadRepresentation, Integer> createUpdateBuilder(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The parent builds the changes-column expression first. The payload column is then added
        // to that builder, so the where clause added later covers both.
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder =  super.createUpdateBuilder(dao);
        updateBuilder.updateColumnValue("changes_payload", "");
        return updateBuilder;
    }
}
