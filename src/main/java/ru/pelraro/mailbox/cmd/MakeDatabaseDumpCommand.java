/*
 * Dumps every row of the tables listed in tableClasses into a text file. request asks
 * LogFileWriter to write a file for the folder given as params, passing this object as the write
 * action. write then runs one raw select per table and prints tab-separated lines. The writer's
 * return value, or the IOException, is wrapped in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.LogFileWriter;

@LogConfig(logTag = "MakeDatabaseDumpCommand", logLevel = Level.D)
public class MakeDatabaseDumpCommand extends CommandStatusUtils<String, BannersContent, Integer> implements LogFileWriter.WriteAction {

    /**
     * Each class must carry a DatabaseTable annotation with a tableName, or getAnnotation returns
     * null in write.
     */
    private static final Class<?>[] tableClasses = {BannersContent.class, Interstitial.class, AdvertisingSettingsImpl.class,
            AdvertisingBanner.class, AdsProvider.class, AdsStatistic.class};

    /**
     * Built once per command from the given context.
     */
    private final LogFileWriter exporter;

    public MakeDatabaseDumpCommand(Context context, String folder) {
        super(context, BannersContent.class, folder);
        exporter = new LogFileWriter(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<BannersContent, Integer> result;
        try{
            result = new AsyncDbHandler.CommonResponse<BannersContent, Integer>(exporter.writeTextFile(getParams(), this));
        }catch (IOException e){
            result = new AsyncDbHandler.CommonResponse<BannersContent, Integer>(e);
        }
        return result;
    }

    @Override
    public void write(PrintWriter writer) {
        // Each table block is its name, then its column names, then its rows, then an empty line.
        for (Class<?> tableClass : tableClasses) {
            Dao<?, ?> dao = getDao(tableClass);
            final String tableName = tableClass.getAnnotation(DatabaseTable.class).tableName();
            GenericRawResults<String[]> rawResults;
            try {
                rawResults = dao.queryRaw("select * from " + tableName);
            } catch (SQLException e) {
                // A failed table writes only this line, without its name, and the loop moves on.
                writeRow(writer, "Query failed");
                continue;
            }

            writeRow(writer, tableName);
            writeRow(writer, rawResults.getColumnNames());
            for (String[] row : rawResults) {
                writeRow(writer, row);
            }
            // An empty array writes just a newline, which separates the blocks.
            writeRow(writer, new String[0]);
        }
    }

    private void writeRow(PrintWriter writer, String... row) {
        for (int i = 0; i < row.length; i++) {
            // Null cells print as "null" and tabs inside values become spaces, so a value cannot
            // split into extra columns. No tab follows the last cell.
            writer.append(row[i] == null ? "null" : row[i].replace('\t', ' '));
            if (i < row.length - 1) {
                writer.append('\t');
            }
        }
        writer.append('\n');
    }
}
