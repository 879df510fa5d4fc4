package ru.pelraro.mailbox.content;

public interface EntityMapper<T> {
    /**
     * Here we can modify new element according to the old one
     * @param src object to map from
     * @param dest mapping goal
     */
     void mapFrom(T src, T dest);
}
