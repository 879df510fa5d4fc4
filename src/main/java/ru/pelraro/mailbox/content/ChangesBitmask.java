/*
 * Immutable int mask of change flags, where each flag is the bit at a given index, with a Builder
 * that sets, clears or inverts bits. Equality and hash code depend only on the mask value.
 */
package ru.pelraro.mailbox.content;

public class ChangesBitmask {
    public static final int READ_UNREAD_CHANGES_BIT_INDEX = 0;
    public static final int FLAG_UNFLAG_BIT_INDEX = 1;
    public static final int SPAM_NOSPAM_BIT_INDEX = 2;
    /**
     * These constants are shift amounts, not bit values: MOVE_BIT_INDEX tests bit 4, value 16, and
     * UNSUBSCRIBE_BIT_INDEX tests bit 8, value 256.
     */
    public static final int MOVE_BIT_INDEX = 4;
    public static final int UNSUBSCRIBE_BIT_INDEX = 8;

    private final int mask;

    private ChangesBitmask(int mask) {
        this.mask = mask;
    }

    public boolean isUnsubscribeChanged() {
        return getBit(UNSUBSCRIBE_BIT_INDEX);
    }

    public boolean isReadUnreadChanged() {
        return getBit(READ_UNREAD_CHANGES_BIT_INDEX);
    }

    public boolean isFlagUnflagChanged() {
        return getBit(FLAG_UNFLAG_BIT_INDEX);
    }

    public boolean getBit(int bitIndex) {
        // True only when that bit is set. Example: mask 256 with index 8 gives true; index 4 gives
        // false.
        return (mask & (1 << bitIndex)) == (1 << bitIndex);
    }

    private static int setBit(int mask, int bit, boolean isSet) {
        // Sets the bit with OR or clears it with AND of its complement; all other bits are kept.
        return isSet ? ((1 << bit) | mask) : (mask & ~(1 << bit));
    }

    public int getValue() {
        return mask;
    }

    public Builder prepareBuilder() {
        return new Builder(mask);
    }

    public int applyTo(int mask) {
        // Returns the bits set in both masks. Example: 0b011 applied to 0b110 gives 0b010.
        return this.mask & mask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangesBitmask that = (ChangesBitmask) o;

        if (mask != that.mask) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    public static class Builder {
        private int mask;

        public Builder(int mask) {
            this.mask = mask;
        }

        public Builder() {
            this(0);
        }

        public Builder setReadUnreadChanged(boolean isChanged) {
            mask = ChangesBitmask.setBit(mask, READ_UNREAD_CHANGES_BIT_INDEX, isChanged);
            return this;
        }

        public Builder setFlagUnflagChanged(boolean isChanged) {
            mask = ChangesBitmask.setBit(mask, FLAG_UNFLAG_BIT_INDEX, isChanged);
            return this;
        }

        public Builder setUnsubscribeChanged(boolean isChanged) {
            mask = ChangesBitmask.setBit(mask, UNSUBSCRIBE_BIT_INDEX, isChanged);
            return this;
        }

        public Builder setBit(int index, boolean isChanged) {
            mask = ChangesBitmask.setBit(mask, index, isChanged);
            return this;
        }

        public Builder setBits(int[] indexes, boolean isChanged) {
            for(int index : indexes) {
                setBit(index, isChanged);
            }
            return this;
        }

        public Builder invert() {
            // Flips all 32 bits, including ones that no constant names.
            mask = ~mask;
            return this;
        }

        public ChangesBitmask build() {
            return new ChangesBitmask(mask);
        }
    }
}
