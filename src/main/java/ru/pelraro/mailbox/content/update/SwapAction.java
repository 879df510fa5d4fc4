/*
 * One file rename step from one path to another. rollback renames the file back, and cleanup
 * deletes whatever exists at either path.
 */
package ru.pelraro.mailbox.content.update;

import java.io.File;

class SwapAction {

    private final String from;
    private final String to;

    public SwapAction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public boolean swap() {
        // renameTo signals failure by returning false instead of throwing.
        return new File(from).renameTo(new File(to));
    }

    public boolean rollback() {
        return new File(to).renameTo(new File(from));
    }

    public boolean cleanup() {
        // The non-short-circuit & makes both deletions run; the result is true only if both files
        // existed and were deleted.
        return remove(new File(from)) & remove(new File(to));
    }

    private boolean remove(File file) {
        // A missing file counts as false.
        return file.exists() && file.delete();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SwapAction)) return false;

        SwapAction that = (SwapAction) o;

        if (!from.equals(that.from)) return false;
        return to.equals(that.to);

    }

    @Override
    public int hashCode() {
        int result = from.hashCode();
        result = 31 * result + to.hashCode();
        return result;
    }
}
