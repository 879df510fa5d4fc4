/*
 * Lets a host expose its BaseMailActivity through a single getter.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.ui.BaseMailActivity;

public interface HostActivityBase {
	BaseMailActivity getBaseActivity();
}
