/*
 * One call brings registration up to date; PushFactory builds instances around a transport.
 */
package ru.pelraro.util.push;

/**
 * Brings the push registration in line with the settings; run when the application starts.
 */
public interface PushUpdater {

    void update();
}
