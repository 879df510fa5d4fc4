/*
 * Contract for an interstitial ad: load it, show it, and destroy it when it is no longer needed.
 */
package unnamed;

public interface InterstitialController {
    void load();
    void show();
    void destroy();

}
