/*
 * SQL text for a stats table, built once by formatting: seed rows for four managers, a reset of
 * four quality counters, and a per-manager query of the largest counter's name.
 */
package unnamed;

class SqlQueries {
    static final String[] INSERT_SAMPLE_QUERIES = new String[]{String.format("INSERT INTO stats( manager) VALUES ('%s') ", new Object[]{"composite_sample"}), String.format("INSERT INTO stats( manager) VALUES ('%s') ", new Object[]{"facebook_sample"}), String.format("INSERT INTO stats( manager) VALUES ('%s') ", new Object[]{"hardware_sample"}), String.format("INSERT INTO stats( manager) VALUES ('%s') ", new Object[]{"http_sample"})};
    static final String RESET_STATS_QUERY = String.format("UPDATE stats SET %1$s = 0, %2$s = 0, %3$s = 0, %4$s = 0", new Object[]{"poor", "good", "excellent", "moderate"});
    /**
     * When every counter is zero the result is 'unknown'; on a tie, the first matching when clause
     * wins, checked in the order poor, good, excellent, moderate.
     */
    static final String SELECT_QUALITY_QUERY = String.format("SELECT manager,  CASE MAX( %1$s, %2$s , %3$s , %4$s) when 0 then '%5$s'  when %1$s then '%1$s'  when %2$s then '%2$s'  when %3$s then '%3$s'  when %4$s then '%4$s'  end as quality from stats", new Object[]{"poor", "good", "excellent", "moderate", "unknown"});

    SqlQueries() {
    }
}
