/*
 * Searches the local message table for one account and returns one page of matches ordered by
 * descending _id, together with the total number of matches. MailSearchQueryBuilder visits the
 * search container in the params to build the base filter. That filter is then narrowed to the
 * account and to the folders getFolderIds allows, and it feeds both the page query and the count.
 * normalizeQuery is a separate static helper that turns a raw query into a lowercase token string.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;
import unnamed.MailSearchQueryBuilder;

@ExecutionPool(pool = "DATABASE")
public class SearchLocalCommand extends CommandStatusUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> {
    /**
     * mention captures the text after "@" up to the next space or the end; email matches a whole
     * address; punctuation and at match runs of their characters.
     */
    private static Pattern mentionPattern = Pattern.compile("@(.*?)( |$)");
    private static Pattern emailPattern = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
    private static Pattern punctuationPattern = Pattern.compile("[()?:!.,;{}#\"&=<>]+");
    private static Pattern atPattern = Pattern.compile("[@]+");

    public SearchLocalCommand(Context context, LoadMailsParams<MailboxSearch> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> messageDao) throws SQLException {
        MailSearchQueryBuilder queryBuilder = new MailSearchQueryBuilder(messageDao);
        getParams().getContainerId().acceptVisitor(queryBuilder);
        // The account and folder conditions are added after the visitor has filled the filter, so
        // they are ANDed onto its conditions.
        queryBuilder.getWhere().and().eq("account", getParams().getAccount())
                .and().in("mFolder", getFolderIds());
        queryBuilder.getQueryBuilder().orderBy("_id", false).limit((long)getParams().getLimit()).offset((long)getParams().getOffset());
        List<MailMessage> result = messageDao.query(queryBuilder.getQueryBuilder().prepare());
        // The count reuses the filter without order, limit or offset, so totalCount is the number
        // of all matches, not the page size.
        int totalCount = countMatching(messageDao, queryBuilder.getWhere());
        return new AsyncDbHandler.CommonResponse<>(result, totalCount, null);
    }

    private int countMatching(Dao<MailMessage, Integer> messageDao, Where<MailMessage, Integer> where) throws SQLException {
        QueryBuilder<MailMessage, Integer> qb = messageDao.queryBuilder();
        qb.setCountOf(true);
        qb.setWhere(where);
        return (int) messageDao.countOf(qb.prepare());
    }

    /**
     * Collects ids of the account's folders with access_type 0; an account with no such folder
     * yields an empty list.
     */
    private List<Long> getFolderIds() throws SQLException {
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Long> builder = dao.queryBuilder();
        // fixed folder ids are left out of the search
        builder.where()
                .eq("account", getParams().getAccount())
                .and().eq("access_type", 0)
                .and().ne("_id", MailBoxFolder.FOLDER_ID_SPAM)
                .and().ne("_id", MailBoxFolder.FOLDER_ID_TRASH)
                .and().ne("_id", MailBoxFolder.FOLDER_ID_ARCHIVE);
        List<MailBoxFolder> list = dao.query(builder.prepare());
        List<Long> result = new ArrayList<>();
        for (MailBoxFolder folder : list) {
            result.add(folder.getId());
        }
        return result;
    }


    public static String normalizeQuery(@NotNull String query) {
        if (!TextUtils.isEmpty(query)) {
            Matcher atMatcher = atPattern.matcher(punctuationPattern.matcher(query).replaceAll(" "));
            Matcher matcher = mentionPattern.matcher(atMatcher.replaceAll(" @"));
            StringBuilder resultFilter = new StringBuilder(atMatcher.replaceAll(" @"));
            while (matcher.find()) {
                resultFilter.append(" ").append(matcher.group(1));
            }
            matcher = emailPattern.matcher(query);
            while (matcher.find()) {
                resultFilter.append(" ").append(matcher.group());
            }
            return resultFilter.toString().trim().toLowerCase();
        }
        return "";
    }
}
