/*
 * Serializable callback told when a guarded access succeeds, is cancelled or is denied.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

public interface AccessCallBack extends Serializable {

    void onAccessed();

    boolean onCancelled();

    void onAccessDenied();
}
