/*
 * Registers the contacts database upgrade chain: four one-step migrations taking version 1 to 5,
 * in the listed order.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.Context;

import ru.pelraro.mailbox.content.migration.GraphMigrationFactory;

public class ContactsGraphMigrationFactory extends GraphMigrationFactory {

    public ContactsGraphMigrationFactory(Context context) {
        super(context);
    }

    @Override
    public void collectMigrations(MigrationsCollector collector) {
        collector.addSequenceStartingAt(1, new From1To2(), new From2To3(), new From3To4(), new From4To5());
    }
}
