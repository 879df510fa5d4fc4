/*
 * Immutable pair of an address and its display name. A null or empty name is replaced by the
 * address, so name is non-null whenever email is.
 */
package unnamed;

import android.text.TextUtils;

/**
 * One address shown as a bubble in an address field: the address and the name shown for it, which
 * is the address itself where no name is known.
 */
public class ConditionItem {

    public final String email;
    public final String name;

    public ConditionItem(String email) {
        this(email, null);
    }

    public ConditionItem(String email, String name) {
        this.email = email;
        this.name = TextUtils.isEmpty(name) ? email : name;
    }
}
