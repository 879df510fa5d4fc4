/*
 * Merges a chunk of folder messages, keyed by a Long container id, through an
 * ObservableMessagesMergerDelegate built over the message, content, thread-representation and
 * thread DAOs. The delegate is kept in a field so that getExtraItems can later return the events
 * it gathered during the merge.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.MergeEventSource;
import unnamed.ObservableMessagesMergerDelegate;

public class MergeMessages extends MergeMailItems<Long> {
    private ObservableMessagesMergerDelegate merger;

    public MergeMessages(Context context, MergeMailItemsParams<Long> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        Dao<MailThreadRepresentation, Integer> thrReprDao = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        merger = new ObservableMessagesMergerDelegate(
            dao, getContentDao(), thrReprDao, threadDao, getParams().getAccount(), getParams().getContainerId());
        return merger;
    }

    @Override
    protected List<MergeEventSource<MailMessage>> getExtraItems() {
        return merger.getEvents();
    }
}
