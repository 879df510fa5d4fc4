/*
 * Copies data from a source to a destination and returns a result that is declared never null.
 */
package ru.pelraro.mailbox.content.update;

import org.jetbrains.annotations.NotNull;

public interface Transfer<V, P> {
    @NotNull
    V transfer(P from, P to);
}
