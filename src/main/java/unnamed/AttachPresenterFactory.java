/*
 * Builds a file picker presenter around the given attach options.
 */
package unnamed;

public interface AttachPresenterFactory {
    FilePickerPresenter create(AttachOptions options);
}
