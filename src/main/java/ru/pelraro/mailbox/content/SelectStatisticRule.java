/*
 * Maps one entity to a collection of derived results.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

public interface SelectStatisticRule<Result, Entity> {
	Collection<Result> apply(Entity baseEntity);
}
