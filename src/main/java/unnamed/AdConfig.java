/*
 * Callback pair that frames the logging of an ad's impression.
 */
package unnamed;

/**
 * Hears when an ad's impression is logged, once before and once after.
 */
public interface AdConfig {
    void beforeImpressionLogged();

    void afterImpressionLogged();
}
