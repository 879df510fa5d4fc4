/*
 * Holds the fields of one MediaStore row as a MediaItem, filled in through a fluent Builder that
 * copies its fields at build time. Identity rests on the MediaStore id alone: equals and hashCode
 * ignore every other field, so two items with the same id are equal even when their paths or dates
 * differ. getUri turns the stored file path into a file Uri on each call.
 */
package unnamed;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

public class SimpleMediaItem implements MediaItem {
    private final long id;
    private final int orientation;
    private final String path;
    private final long dateModified;
    private final long bucketId;
    private final String bucketName;
    /**
     * Set only for videos by MediaStoreSource; BitmapLoader treats any non-null duration as a
     * video.
     */
    @Nullable
    private MediaItem.Duration duration;
    /**
     * Null when dimensions were not read or were zero.
     */
    @Nullable
    private Point size;

    public SimpleMediaItem(Builder builder) {
        this.id = builder.id;
        this.size = builder.size;
        this.orientation = builder.orientation;
        this.bucketId = builder.bucketId;
        this.bucketName = builder.bucketName;
        this.duration = builder.duration;
        this.path = builder.path;
        this.dateModified = builder.dateModified;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public long getId() {
        return id;
    }

    @Nullable
    @Override
    public Point getSize() {
        return size;
    }

    @Override
    public Uri getUri() {
        // A new file Uri is built from the stored path on every call.
        return Uri.fromFile(new File(path));
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }

    @Override
    public long getBucketId() {
        return bucketId;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }

    @Nullable
    @Override
    public Duration getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals a SimpleMediaItem.
        if (o == null || getClass() != o.getClass()) return false;

        SimpleMediaItem mediaItem = (SimpleMediaItem) o;

        return id == mediaItem.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, consistent with the
        // id-only equals.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Mutable and reusable: build snapshots the current fields, and nothing is reset afterwards,
     * so a later build keeps any field not set again.
     */
    public static class Builder {
        private long id;
        private Point size;
        private int orientation;
        private String path;
        private long dateModified;
        private long bucketId;
        private String bucketName;
        private MediaItem.Duration duration;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setSize(Point size) {
            this.size = size;
            return this;
        }

        public Builder setDateModified(long dateModified) {
            this.dateModified = dateModified;
            return this;
        }

        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder setBucketId(long bucketId) {
            this.bucketId = bucketId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public SimpleMediaItem build() {
            return new SimpleMediaItem(this);
        }

    }
}
