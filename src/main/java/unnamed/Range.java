/*
 * Immutable integer intervals given by offset and length, with one shared empty instance for zero
 * length. Factories build ranges from a block index, an offset and length, or two inclusive ends.
 * intersect and subList clip a range against another range or against a collection's index span.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class Range {
    /**
     * Single shared empty range, returned by ofOffsetAndLength for every zero-length request.
     */
    private static final Range EMPTY = new EmptyRange();

    public static Range ofBlock(int blockIndex, int blockSize) {
        // Block 3 of size 10 gives offset 30 and length 10, covering indexes 30 to 39.
        return ofOffsetAndLength(blockIndex * blockSize, blockSize);
    }

    public static Range ofOffsetAndLength(int offset, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length should be non-negative");
        }
        // A zero length returns EMPTY, whose offset is 0 whatever offset was asked for.
        return length == 0 ? EMPTY : new OffsetRange(offset, length);
    }

    public static Range ofInclusive(int offset, int last) {
        // The ends may come in either order and both are included, so ofInclusive(7, 3) gives
        // offset 3 and length 5. The result is never empty.
        int start = Math.min(offset, last);
        int end = Math.max(offset, last);
        return new OffsetRange(start, end - start + 1);
    }

    public abstract int getOffset();

    public abstract Range shift(int amount);

    public abstract Range intersect(Range range);

    public abstract <T> List<T> subList(Collection<T> list);

    public abstract int getLength();

    public abstract int getLast();

    public abstract int getEnd();

    Range() {
    }

    static class OffsetRange extends Range {
        private final int mOffset;
        private final int mLength;

        private OffsetRange(int offset, int length) {
            mOffset = offset;
            mLength = length;
        }

        @Override
        public int getOffset() { return mOffset; }

        @Override
        public int getLength() { return mLength; }

        @Override
        public int getLast() { return mOffset + mLength - 1; }

        @Override
        public int getEnd() { return mOffset + mLength; }

        @Override
        public Range intersect(Range range) {
            // The zero-length check catches EMPTY, whose getLast of 0 would otherwise look like a
            // one-element range at index 0.
            if (getLast() < range.getOffset() || range.getLast() < getOffset() || range.getLength() == 0) {
                return ofOffsetAndLength(mOffset, 0);
            }
            // The overlap runs from the larger offset to the smaller last index, so 2..5 with 4..9
            // gives 4..5, which is offset 4 and length 2.
            return ofInclusive(Math.max(getOffset(), range.getOffset()),
                    Math.min(getLast(), range.getLast()));
        }

        @Override
        public <T> List<T> subList(Collection<T> list) {
            // Clipping to 0..size-1 keeps the indexes in bounds: offset 5 and length 10 on an
            // 8-element list gives indexes 5 to 7, and no overlap gives an empty list. The result
            // is a view of a fresh copy, not of the passed collection.
            Range subRange = intersect(ofOffsetAndLength(0, list.size()));
            return new ArrayList<T>(list).subList(subRange.getOffset(), subRange.getEnd());
        }

        @Override
        public Range shift(int amount) {
            return ofOffsetAndLength(mOffset + amount, mLength);
        }

        @Override
        public String toString() {
            return "NotEmptyRange{" +
                    "mOffset=" + mOffset +
                    ", mLength=" + mLength +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OffsetRange that = (OffsetRange) o;

            if (mOffset != that.mOffset) return false;
            return mLength == that.mLength;

        }

        @Override
        public int hashCode() {
            int result = mOffset;
            result = 31 * result + mLength;
            return result;
        }
    }

    /**
     * Every accessor returns 0, and shift and intersect return this same instance, so an empty
     * range stays empty.
     */
    static class EmptyRange extends Range {

        private EmptyRange() {
        }

        @Override
        public int getOffset() { return 0; }

        @Override
        public int getLength() { return 0; }

        @Override
        public int getLast() { return 0; }

        @Override
        public int getEnd() { return 0; }

        @Override
        public Range shift(int amount) { return this; }

        @Override
        public Range intersect(Range range) { return this; }

        @Override
        public <T> List<T> subList(Collection<T> list) { return Collections.emptyList(); }

        @Override
        public String toString() {
            return "NullRange";
        }
    }
}
