/*
 * Exposes a content URI together with the list of Resource items loaded for it.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.List;

public interface ResourceLoader<T extends Resource<?>> {

    Uri getUri();

    List<T> getLoaded();

}
