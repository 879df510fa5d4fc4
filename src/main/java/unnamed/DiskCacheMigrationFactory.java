/*
 * Registers the chain of disk cache migrations starting at version 1: four steps in order, 1 to 2
 * through 4 to 5, each built with the context except the 3 to 4 step.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.migration.GraphMigrationFactory;

public class DiskCacheMigrationFactory extends GraphMigrationFactory {

    public DiskCacheMigrationFactory(Context context) {
        super(context);
    }

    @Override
    public void collectMigrations(MigrationsCollector collector) {
        collector.addSequenceStartingAt(1,
                new DiskCacheMigrationFrom1To2(getContext()),
                new DiskCacheMigrationFrom2To3(getContext()),
                new DiskCacheMigrationFrom3To4(),
                new DiskCacheMigrationFrom4To5(getContext())
        );
    }

}
