/*
 * Maps each Identifier to its id for Commons Collections transforms.
 */
package ru.pelraro.mailbox.content;

import org.apache.commons.collections4.Transformer;

public class CollectionToIdsTransformer<T extends Comparable<T>> implements Transformer<Identifier<T>, T> {

    @Override
    public T transform(Identifier<T> id) {
        return id.getId();
    }

}
