/*
 * showProgress takes the text to display; dismissProgress hides it again.
 */
package ru.pelraro.registration.ui;

/**
 * An activity that shows the progress of its fragments' requests.
 */
public interface ProgressActivityInterface {

    void showProgress(String message);

    void dismissProgress();
}
