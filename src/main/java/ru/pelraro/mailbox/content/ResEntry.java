/*
 * Exposes a single integer weight for any implementing type.
 */
package ru.pelraro.mailbox.content;

public interface ResEntry {

	int getWeight();

}
