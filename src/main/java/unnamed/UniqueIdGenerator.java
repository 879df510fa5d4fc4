/*
 * Assigns each object an id from its absolute hash code, probing upward past ids already issued or
 * reserved.
 */
package unnamed;

import java.util.Set;
import java.util.TreeSet;

/**
 * Ensures ids are unique.
 */
public class UniqueIdGenerator {

	private Set<Long> usedIds = new TreeSet<Long>();

	public long nextId(Object object) {
		long proposedId = Math.abs(object.hashCode());
		// Example: a hash of 7 with 7 and 8 taken yields 9.
		while (usedIds.contains(proposedId)){
			proposedId++;
		}
		usedIds.add(proposedId);
		return proposedId;
	}

	public void reserveIds(long ...ids) {
		for (long id : ids) {
			usedIds.add(id);
		}
	}
}
