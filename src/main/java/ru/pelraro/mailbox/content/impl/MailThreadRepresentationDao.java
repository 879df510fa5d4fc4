/*
 * Data access for mail thread representations that keeps the owning MailThread objects in step.
 * After the base update notification it wraps each representation's thread in a CacheObjectHolder
 * keyed by the thread's generated id and pushes that set into the updatable objects cache; after a
 * delete it removes each representation from its thread's collection.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheObjectHolder;
import ru.pelraro.mailbox.content.cache.UpdatableObjectsCache;

public class MailThreadRepresentationDao extends UpdatableObjectsDao<MailThreadRepresentation, Integer> {

    public MailThreadRepresentationDao(ConnectionSource connectionSource, Class<MailThreadRepresentation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    protected synchronized void notifyUpdated(Collection<MailThreadRepresentation> objects) throws SQLException {
        super.notifyUpdated(objects);
        UpdatableObjectsCache updatableObjectsCache = getUpdatableObjectCache();
        Set<CacheObjectHolder<Integer, MailThread>> mailThreads = new HashSet<CacheObjectHolder<Integer, MailThread>>();
        for (MailThreadRepresentation representation : objects) {
            MailThread mailThread = representation.getMailThread();
            mailThreads.add(new CacheObjectHolder<Integer, MailThread>(mailThread.getGeneratedId(), mailThread));
        }
        // When no cache is available the holders are built but nothing is pushed.
        if (updatableObjectsCache != null) {
            updatableObjectsCache.update(MailThread.class, mailThreads);
        }
    }

    @Override
    protected synchronized void notifyDeleted(Collection<MailThreadRepresentation> objects) {
        super.notifyDeleted(objects);
        for(MailThreadRepresentation representation : objects) {
            // Keeps the in-memory thread from still listing a representation that was just
            // deleted.
            representation.getMailThread().getMailThreadRepresentations().remove(representation);
        }
    }
}
