/*
 * Fills BaseDbCommand's two steps for the NewMailPush table. createStatement supplies a
 * DeleteBuilder from the DAO, and executeStatement runs it.
 */
package unnamed;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

/**
 * Deletes the new mail pushes the where clause selects; the response carries the deleted count.
 */
public final class DeleteNewMailPushQueryCommand extends BaseDbCommand {

    @Override
    protected StatementBuilder<NewMailPush, String> createStatement() {
        return getDao().deleteBuilder();
    }

    @Override
    protected AsyncDbHandler.CommonResponse<NewMailPush, String> executeStatement(
            StatementBuilder<NewMailPush, String> statement) throws SQLException {
        // The cast holds only for the builder made by createStatement. delete returns the number
        // of rows removed, which is wrapped as the response.
        return new AsyncDbHandler.CommonResponse<>(((DeleteBuilder<NewMailPush, String>) statement).delete());
    }
}
