package ru.pelraro.mailbox.content.cache;

import java.util.List;

/**
 * Интерфейс для обозначения кешей, которые можно запрашивать
 */
public interface Queryable<T, V> {

    /**
     * Запрашивает из кеша все объекты удовлетворяющие запросу
     *
     * @param query запрос
     * @return список удовлетворяющих запросу объектов
     */
    List<T> query(Query<V> query);

}
