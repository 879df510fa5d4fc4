/*
 * Builds the DAO for one entity class. The base creator returns a generic UpdatableObjectsDao over
 * the stored class, while the two nested subclasses return DAOs specialised for mail threads and
 * their representations. Creators compare and hash by entity class alone, so two creators for the
 * same class are equal whatever their concrete subclass.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class BaseDaoCreator<T extends Identifier<ID>, ID extends Comparable<ID>> {

    /**
     * Entity class handed to every DAO this creator builds, and the only input to equals and
     * hashCode.
     */
    private final Class<T> mClazz;

    public Class<T> getClazz() {
        return mClazz;
    }

    public BaseDaoCreator(@NotNull Class<T> clazz) {
        mClazz = clazz;
    }

    public UpdatableObjectsDao<T, ID> createDao(ConnectionSource connectionSource) throws SQLException {
        return new UpdatableObjectsDao<T, ID>(connectionSource, mClazz);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseDaoCreator)) {
            return false;
        }

        BaseDaoCreator<?, ?> that = (BaseDaoCreator<?, ?>) o;

        // Null-tolerant comparison: two creators whose classes are both null count as equal, even
        // though the constructor marks null as unexpected.
        if (mClazz != null ? !mClazz.equals(that.mClazz) : that.mClazz != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mClazz != null ? mClazz.hashCode() : 0;
    }

    public static class MailThreadDaoCreator extends BaseDaoCreator<MailThread, String> {

        public MailThreadDaoCreator(@NotNull Class<MailThread> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThread, String> createDao(ConnectionSource connectionSource) throws SQLException {
            // Goes through getClazz() because mClazz is private to the base class.
            return new MailThreadsDao(connectionSource, getClazz());
        }
    }

    public static class MailThreadRepresentationDaoCreator extends BaseDaoCreator<MailThreadRepresentation, Integer> {

        public MailThreadRepresentationDaoCreator(Class<MailThreadRepresentation> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThreadRepresentation, Integer> createDao(ConnectionSource connectionSource) throws SQLException {
            return new MailThreadRepresentationDao(connectionSource, getClazz());
        }

        @Override
        public boolean equals(Object o) {
            // Delegates explicitly, so equality still rests only on the entity class.
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

}
