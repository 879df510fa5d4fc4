/*
 * Holds a message filter rule: sender addresses, the folders it applies to, the folder to move
 * matches to, and whether to mark them read. Instances come only from the Builder, which leaves
 * froms null, moveFolderId 0 and markAsRead false, and the folder list empty unless set. equals
 * and hashCode cover all four fields, so two rules built from equal values are equal.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterParameters implements Serializable {

    private static final long serialVersionUID = -841374685028865602L;
    private final List<String> froms;
    private final List<Long> applytToFolders;
    private final long moveFolderId;
    private final boolean markAsRead;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterParameters that = (FilterParameters) o;

        if (markAsRead != that.markAsRead) return false;
        if (moveFolderId != that.moveFolderId) return false;
        // Two null lists count as equal; a null list never equals a non-null one.
        if (applytToFolders != null ? !applytToFolders.equals(that.applytToFolders) : that.applytToFolders != null) return false;
        if (froms != null ? !froms.equals(that.froms) : that.froms != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = froms != null ? froms.hashCode() : 0;
        // Folds the long into an int by XORing its high 32 bits into its low ones.
        result = 31 * result + (int) (moveFolderId ^ (moveFolderId >>> 32));
        result = 31 * result + (markAsRead ? 1 : 0);
        result = 31 * result + (applytToFolders != null ? applytToFolders.hashCode() : 0);
        return result;
    }

    /**
     * The senders list is kept by reference from setFroms, so later changes to the caller's list
     * show up here; the folder list is a fresh copy made in setApplyToFolders.
     */
    private FilterParameters(Builder builder) {
        froms = builder.froms;
        moveFolderId = builder.moveFolderId;
        markAsRead = builder.markAsRead;
        applytToFolders = builder.applyToFolders;
    }

    public List<String> getFroms() {
        return froms;
    }

    public List<Long> getApplyToFolders() {
        return applytToFolders;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public long getMoveFolderId() {
        return moveFolderId;
    }

    public static class Builder {
        private List<String> froms;
        private long moveFolderId;
        private boolean markAsRead;
        private List<Long> applyToFolders = new ArrayList<Long>();

        public Builder setFroms(List<String> froms) {
            this.froms = froms;
            return this;
        }

        public Builder setMoveFolderId(long moveFolderId) {
            this.moveFolderId = moveFolderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            this.markAsRead = markAsRead;
            return this;
        }
        /**
         * Replaces any earlier list with a new ArrayList of the given ids, so repeated calls do
         * not accumulate.
         */
        public Builder setApplyToFolders(Long... applyToFolders) {
            this.applyToFolders = new ArrayList<Long>();
            this.applyToFolders.addAll(Arrays.asList(applyToFolders));
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }

    }

}
