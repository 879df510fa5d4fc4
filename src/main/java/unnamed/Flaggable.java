/*
 * Items with a flagged mark that can be read, set, and named by field.
 */
package unnamed;

public interface Flaggable {

    boolean isFlagged();

    void setFlagged(boolean value);

    String getFlagMarkableFieldName();
}
