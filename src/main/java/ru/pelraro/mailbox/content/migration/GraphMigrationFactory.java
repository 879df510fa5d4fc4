package ru.pelraro.mailbox.content.migration;

import android.content.Context;

import java.util.List;

/**
 * Base class for upgrading databases by connecting different migrations in DAG
 *
 * @see Migration
 * @see DirectedAcyclicGraph
 */
public abstract class GraphMigrationFactory extends BaseMigrationFactory {

    public GraphMigrationFactory(Context context) {
        super(context);
    }

    /**
     * A new collector and graph are built on each call, and the path found is wrapped as one
     * migration run in order.
     */
    @Override
    public Migration createMigration(int oldVersion, int newVersion) throws IllegalArgumentException {
        MigrationsCollector migrationsCollector = new MigrationsCollector();
        collectMigrations(migrationsCollector);
        return new MigrationComposite(migrationsCollector.getMigrationsList(oldVersion, newVersion));
    }

    /**
     * Subclasses register every edge here; the version numbers are nodes and the migrations are
     * edges.
     */
    public abstract void collectMigrations(MigrationsCollector migrationsCollector);

    public static class MigrationsCollector {

        private final DirectedAcyclicGraph<Integer, Migration> mGraph;

        public MigrationsCollector() {
            mGraph = new DirectedAcyclicGraph<Integer, Migration>();
        }

        /**
         * Takes migration which updates version of base from parameter<code>from</code> to parameter<code>to</code>
         */
        public void add(Migration migration, int from, int to) {
            mGraph.addEdge(from, to, migration);
        }

        /**
         * Takes array of migrations such that updating base from <tt>version</tt> from parameter<tt>from</tt> to parameter<tt>from+versions.length</tt>
         * is equivalent to applying migrations in given order.
         */
        public void addSequenceStartingAt(int from, Migration... versions) {
            int i=from;
            for (Migration migration : versions) {
                add(migration, i, i+1);
                ++i;
            }
        }

        /**
         * The path found between the two versions, as a list of migrations to apply in order.
         */
        private List<Migration> getMigrationsList(int oldVersion, int newVersion) {
            return mGraph.findPath(oldVersion, newVersion);
        }
    }
}
