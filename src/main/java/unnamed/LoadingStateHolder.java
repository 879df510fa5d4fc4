/*
 * Two calls a hosting screen answers: switch its loading indicator on or off, and replace the
 * shown fragment.
 */
package unnamed;

/**
 * The screen that hosts the pin fragments: shows their progress and swaps them.
 */
public interface LoadingStateHolder {
    void setLoadingState(boolean isLoading);

    void showFragment(BasePinFragment fragment);
}
