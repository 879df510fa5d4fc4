/*
 * Lets validation code find a field by its name and switch the field's error display on or off.
 */
package unnamed;

/**
 * A registration field whose errors are reported under its name.
 */
public interface ValidatedField {

    String getFieldName();

    void setErrorState(boolean hasError);
}
