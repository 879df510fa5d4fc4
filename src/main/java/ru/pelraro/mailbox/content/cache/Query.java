/*
 * Describes a cache query as per-key AND, AND-NOT, OR and OR-NOT conditions, plus a limit and
 * offset for paging; Queryable.query receives it.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.Map;
import java.util.Set;

public interface Query<K> {

    Map<K, Set<IndexSelector<?>>> getAndParams();

    Map<K, Set<Object>> getAndNotParams();

    Map<K, Set<IndexSelector<?>>> getOrParams();

    Map<K, Set<Object>> getOrNotParams();

    int getLimit();

    int getOffset();

}
