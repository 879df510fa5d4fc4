/*
 * Describes an attachment's name, size, content type and link, and can build its URI.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

public interface AttachInformation extends Serializable, AttachUriBuilder {
    String getFullName();

    long getFileSizeInBytes();

    String getContentType();

    boolean hasThumbnail();

    String getUri();

    void trimForSerialization();
}
