/*
 * ORMLite DAO for Contact with long ids; Contact's DatabaseTable annotation names this class as
 * its daoClass, so ORMLite builds it for that table, and each constructor only hands its arguments
 * to BaseDaoImpl.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ContactDao", logLevel = Level.V)
public class ContactDao extends BaseDaoImpl<Contact, Long> {

    public ContactDao(Class<Contact> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactDao(ConnectionSource connectionSource, Class<Contact> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ContactDao(ConnectionSource connectionSource, DatabaseTableConfig<Contact> contactConfig)
            throws SQLException {
        super(connectionSource, contactConfig);
    }
}
