/*
 * An item paired with the content URI it belongs to; the type parameter is the type of the
 * payload.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

public interface Resource<T> {

    Uri getUri();

    T getResource();

}
